package com.belvelor.control.bindings.hue;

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

import com.philips.lighting.model.PHGroup;
import com.belvelor.control.R;
import com.belvelor.control.Talk2HUEApplication;

import java.util.ArrayList;
import java.util.List;

///////////////////////////////////////////////////////////////////////////////
/// Lists the groups of the bridge: a tap edits a group, "add" creates one,
/// the context menu deletes one
///////////////////////////////////////////////////////////////////////////////
public class HUEGroupConfChooseGroupFrag extends ListFragment {
    public final static String TAG = "HUEGroupConfChooseGroupFrag";
    public static final int MENU_DELETE_ENTRY = Menu.FIRST;

    private IHUEGroupEditor mListener = null;

    /**
     * The groups in the order of the shown names, so a list position picks the group.
     */
    private List<PHGroup> mGroups = new ArrayList<>();
    private ArrayAdapter<String> mListAdapter = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The hosting activity must implement IHUEGroupEditor, or this cast throws
        // ClassCastException.
        mListener = (IHUEGroupEditor) getActivity();

        mListAdapter = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_list_item_1);
        setListAdapter(mListAdapter);

        registerForContextMenu(getListView());

        // To show menu "add"
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        // Reread on every start, so a group created or changed in the edit fragment shows up.
        super.onStart();

        Talk2HUEApplication app = (Talk2HUEApplication) getActivity().getApplication();
        List<PHGroup> groups = HUEManager.getInstance(app.getContext()).getAllGroups();

        mGroups = new ArrayList<>();
        // Null when the bridge is not available; the list then stays empty.
        if (groups != null) {
            mGroups.addAll(groups);
        }
        showGroups();
    }

    private void showGroups() {
        mListAdapter.clear();
        for (PHGroup group : mGroups) {
            mListAdapter.add(group.getName());
        }
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        PHGroup group = mGroups.get(position);
        Log.d(TAG, "Chosen group " + group.getName());

        // The editor keeps the group; the edit fragment reads it back through getSelectedGroup.
        mListener.onChooseGroup(group);

        Bundle args = new Bundle();
        args.putBoolean(HUEGroupEditFragment.ARG_CREATE_GROUP, false);
        HUEGroupEditFragment editFragment = new HUEGroupEditFragment();
        editFragment.setArguments(args);

        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.hue_groups, editFragment).addToBackStack(null).commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_delete, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add) {
            mListener.onAddGroup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, MENU_DELETE_ENTRY, Menu.NONE, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DELETE_ENTRY) {
            AdapterView.AdapterContextMenuInfo amci = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            PHGroup group = mGroups.remove(amci.position);
            mListener.onDeleteCommand(group);
            showGroups();
            return true;
        }
        return super.onContextItemSelected(item);
    }
}
