/*
 * Shows the imported openHAB switch controls as a checkbox list and hands the user's choice back
 * to the hosting activity. onCreateView casts the activity to IOpenHABImporter, wraps each
 * SwitchItemControl from its item control map in an unchecked ItemControlActivation, and gives
 * that list to CommandListAdapter, which sets the activated flags as boxes are ticked. The OK
 * button passes the same list back to the activity and then has it save.
 */
package com.belvelor.control.bindings.openhab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belvelor.control.R;
import com.belvelor.control.itemcontrols.ItemControl;
import com.belvelor.control.itemcontrols.SwitchItemControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChooseImportCommandsFragment extends Fragment {

    public static final String TAG = "ChooseImportFragment";

    private TextView mText;
    private LayoutInflater mInflater = null;
    private ListView mItemControlListView;
    CommandListAdapter mCommandListAdapter;
    /**
     * Held by reference by the adapter, which writes checkbox state straight into these objects,
     * so the OK handler reads the current choices without any copy.
     */
    private List<ItemControlActivation> mCurrentItemControlList = new ArrayList<ItemControlActivation>();
    private Button mOkButton;
    private IOpenHABImporter mListener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.openhab_choose_commands, container, false);
        mInflater = inflater;

        // load item control views
        mListener = (IOpenHABImporter) getActivity();
        Map<String, ItemControl> itemControlsMap = mListener.getItemControls();
        Log.d(TAG, "Adding " + (itemControlsMap != null ? itemControlsMap.size() : 0) + " items");
        if (itemControlsMap != null) {
            for (Map.Entry<String, ItemControl> entry : itemControlsMap.entrySet()) {
                ItemControlActivation activation = new ItemControlActivation();
                activation.itemControl = entry.getValue();
                activation.activated = false;
                // Controls of other types are left out here and so can never be activated on this
                // screen.
                if (activation.itemControl instanceof SwitchItemControl) {
                    mCurrentItemControlList.add(activation);
                }
            }
        }
        mCommandListAdapter = new CommandListAdapter(getActivity().getApplicationContext(), mCurrentItemControlList);
        mItemControlListView = (ListView) view.findViewById(R.id.openhab_choose_commands_list);
        mItemControlListView.setAdapter(mCommandListAdapter);

        // ok button
        mOkButton = (Button) view.findViewById(R.id.openhab_choose_commands_ok);
        mOkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Commands are built from the activations first, because save stores whatever the
                // activity's command list holds at that moment.
                mListener.setItemControlActivations(mCurrentItemControlList);
                mListener.save();
            }
        });

        return view;
    }

    public class ItemControlActivation {

        ItemControl itemControl;
        boolean activated = false;
    }

}
