/*
 * Builds the create-or-edit form for a group: every light from HUEManager is wrapped with an
 * activated flag, and the form adds a name field with room suggestions plus OK and Cancel buttons.
 * The host activity must implement IHUEGroupEditor. In edit mode it supplies the selected group,
 * whose lights and name preset the form. OK gathers the activated lights and requires a non-empty
 * name and at least one light before calling onCreateGroup or onEditGroup; otherwise it shows a
 * toast.
 */
package com.belvelor.control.bindings.hue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.philips.lighting.model.PHLight;
import com.belvelor.control.R;
import com.belvelor.control.Talk2HUEApplication;

import java.util.ArrayList;
import java.util.List;

///////////////////////////////////////////////////////////////////////////////
/// Create or edit a HUE group
///////////////////////////////////////////////////////////////////////////////
public class HUEGroupEditFragment extends Fragment {
    public final static String TAG = "HUEGroupEditFragment";
    public final static String ARG_CREATE_GROUP = "create_group";
    private LayoutInflater mInflater = null;
    private IHUEGroupEditor mListener = null;
    /**
     * The same list instance is given to the adapter and read by the OK handler, so the activated
     * flags at click time decide which lights are sent. It is replaced on every onCreateView.
     */
    private List<PHLightDisplay> mCurrentLightList = new ArrayList<>();

    /**
     * PHLight wrapper for creating a custom display string.
     */
    public class PHLightDisplay {

        public PHLightDisplay(PHLight light, boolean activated) {
            this.light = light;
            this.activated = activated;
        }

        PHLight light;

        boolean activated = false;

        @Override
        public String toString() {
            // A light named "Desk" with identifier "3" is shown as "Desk (3)".
            return light.getName() + " (" + light.getIdentifier() + ")";
        }
    }

    /**
     * Adapter for populating the lights list.
     */
    HueLightActivationAdapter mLightListAdapter;
    private ListView mLightListView;
    private AutoCompleteTextView mNameField;
    private Button mOkButton;
    private Button mCancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hue_group_edit, container, false);

        mInflater = inflater;
        // The cast throws ClassCastException if the host activity does not implement
        // IHUEGroupEditor.
        mListener = (IHUEGroupEditor) getActivity();

        // Arguments must be set, or this call throws. A missing key reads as false, which means
        // edit mode.
        final boolean createGroup = getArguments().getBoolean(ARG_CREATE_GROUP);

        // Get the list contents and populate a adapter
        Talk2HUEApplication app = (Talk2HUEApplication)getActivity().getApplication();
        List<PHLight> lights = HUEManager.getInstance(app.getContext()).getAllLights();
        List<PHLightDisplay> lightDisplays = new ArrayList<>();
        mCurrentLightList.clear();

        if (lights != null) {
            for (PHLight light : lights) {
                boolean activated = false;

                if (!createGroup) {
                    // Membership is matched by light identifier. In edit mode getSelectedGroup
                    // must return a group, otherwise this dereference throws.
                    activated = mListener.getSelectedGroup().getLightIdentifiers().contains(light.getIdentifier());
                }

                lightDisplays.add(new PHLightDisplay(light, activated));
            }

            Log.d(TAG, "Adding " + lights.size() + " items");
        }

        mCurrentLightList = lightDisplays;

        // The listener goes to the adapter as well; in HUEGroupConfActivity it receives
        // onLightSelected, which makes the light blink.
        mLightListAdapter = new HueLightActivationAdapter(getActivity().getApplicationContext(), mCurrentLightList, mListener);

        mLightListView = (ListView) view.findViewById(R.id.hue_group_edit_lights_list);
        mLightListView.setAdapter(mLightListAdapter);

        // Name field with hints / presets for groups.
        mNameField = (AutoCompleteTextView) view.findViewById(R.id.field_hue_group_name);
        // AutoCompleteTextView treats a threshold of 0 or less as 1, so suggestions appear after
        // the first typed character.
        mNameField.setThreshold(0);

        // Name suggestions come from the rooms_array resource, shown with the platform spinner
        // layouts.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getActivity().getBaseContext(), R.array.rooms_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mNameField.setAdapter(adapter);

        if (!createGroup) {
            // In edit mode the field starts with the group's current name, so the user can press
            // OK without retyping it.
            mNameField.setText(mListener.getSelectedGroup().getName());
        }

        mOkButton = (Button) view.findViewById(R.id.hue_group_edit_ok);

        mOkButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                String name = mNameField.getText().toString();
                List<PHLight> activatedLights = new ArrayList<>();

                for (PHLightDisplay phLightDisplay : mCurrentLightList) {
                    if (phLightDisplay.activated) {
                        activatedLights.add(phLightDisplay.light);
                    }
                }

                // The name is checked before the lights: with no name and no lights, only the
                // no-name toast appears. A name of only spaces counts as non-empty.
                if (name != null && !name.isEmpty()) {

                    if (activatedLights.isEmpty()) {
                        Talk2HUEApplication app = (Talk2HUEApplication) getActivity().getApplication();
                        app.showSafeToast(app.getResources().getString(R.string.error_create_config_no_lights), Toast.LENGTH_LONG);
                    } else {
                        if (createGroup) {
                            mListener.onCreateGroup(name, activatedLights);
                        } else {
                            mListener.onEditGroup(name, activatedLights);
                        }
                    }

                } else {
                    Talk2HUEApplication app = (Talk2HUEApplication)getActivity().getApplication();
                    app.showSafeToast(app.getResources().getString(R.string.error_create_config_no_name), Toast.LENGTH_LONG);
                }
            }
        });

        mCancelButton = (Button) view.findViewById(R.id.hue_group_edit_cancel);

        mCancelButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Cancel returns nothing; the host decides what to show next.
                mListener.onCancelGroupEdit();
            }
        });

        return view;
    }
}
