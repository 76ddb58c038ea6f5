package com.belvelor.control.configuration;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belvelor.control.R;
import com.belvelor.control.itemcontrols.ItemControl;

/**
 * Lists the item controls of the configuration being edited. A tap edits one, "add" asks for the
 * type of a new one, and the context menu deletes one.
 */
public class ChooseItemsFragment extends ListFragment
{
	public static final int MENU_DELETE_ENTRY = Menu.FIRST;
	public static final String TAG = "ChooseItemsFragment";

	private ArrayAdapter<ItemControl> mListAdapter = null;
	private IConfigurationEditor mListener = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The host activity must implement IConfigurationEditor, otherwise this cast throws.
		mListener = (IConfigurationEditor)getActivity();

		// Rows show ItemControl.toString
		mListAdapter = new ArrayAdapter<ItemControl>(getActivity().getBaseContext(), android.R.layout.simple_list_item_1);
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
		// Null after a load that found no readable item controls; the list then stays empty.
		if (mListener.getCurrentConfiguration().getParsedItemControls() != null)
			mListAdapter.addAll(mListener.getCurrentConfiguration().getParsedItemControls().values());
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		mListener.onChooseItem(mListAdapter.getItem(position));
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
			mListener.onAskForItemControlType();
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
			ItemControl itemControl = mListAdapter.getItem(amci.position);
			Log.d(TAG, "Deleting item control: " + itemControl.getId());
			mListener.onDeleteItemControl(itemControl);
			mListAdapter.remove(itemControl);
			mListAdapter.notifyDataSetChanged();
			return true;
		}
		return super.onContextItemSelected(item);
	}
}
