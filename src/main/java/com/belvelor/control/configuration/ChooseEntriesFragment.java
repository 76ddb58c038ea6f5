package com.belvelor.control.configuration;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belvelor.control.R;

import java.util.Collection;

/**
 * Lists entries of the configuration being edited (ChooseItemsFragment, ChooseCommandsFragment).
 * A tap edits one, "add" asks for the type of a new one, and the context menu deletes one.
 */
public abstract class ChooseEntriesFragment<T> extends ListFragment
{
	public static final int MENU_DELETE_ENTRY = Menu.FIRST;

	private ArrayAdapter<T> mListAdapter = null;
	protected IConfigurationEditor mListener = null;

	/** The entries to list; rows show their toString. */
	abstract Collection<T> getEntries();

	abstract void onChoose(T entry);

	abstract void onAdd();

	abstract void onDelete(T entry);

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The host activity must implement IConfigurationEditor, otherwise this cast throws.
		mListener = (IConfigurationEditor)getActivity();

		mListAdapter = new ArrayAdapter<T>(getActivity().getBaseContext(), android.R.layout.simple_list_item_1);
		setListAdapter(mListAdapter);

		registerForContextMenu(getListView());

		// To show menu "add"
		setHasOptionsMenu(true);
	}

	@Override
	public void onStart()
	{
		// Refilled on every start, so additions, edits and deletions show after returning from
		// the editor.
		super.onStart();
		mListAdapter.clear();
		mListAdapter.addAll(getEntries());
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		onChoose(mListAdapter.getItem(position));
	}

	@Override
	public void onCreateOptionsMenu(Menu aMenu, MenuInflater aInflater)
	{
		aInflater.inflate(R.menu.add_delete, aMenu);
		super.onCreateOptionsMenu(aMenu, aInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.add)
		{
			onAdd();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(Menu.NONE, MENU_DELETE_ENTRY, Menu.NONE, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getItemId() == MENU_DELETE_ENTRY)
		{
			AdapterView.AdapterContextMenuInfo amci = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			T entry = mListAdapter.getItem(amci.position);
			onDelete(entry);
			mListAdapter.remove(entry);
			mListAdapter.notifyDataSetChanged();
			return true;
		}
		return super.onContextItemSelected(item);
	}
}
