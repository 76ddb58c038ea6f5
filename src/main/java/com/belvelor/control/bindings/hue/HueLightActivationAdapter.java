/*
 * Fills the group editor's light list: each row shows a light's name and a checkbox tied to that
 * item's activated flag. Recycled rows keep their views in a holder stored as the view's tag. When
 * a row is rebound, its checkbox listener is detached before the checked state is set and
 * reattached afterwards. Checking a box records the flag and notifies the editor, while unchecking
 * only records it. updateData swaps in a new list and refreshes.
 */
package com.belvelor.control.bindings.hue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvelor.control.R;

import java.util.List;

public class HueLightActivationAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<HUEGroupEditFragment.PHLightDisplay> lightDisplays;
    private IHUEGroupEditor mListener = null;

    /**
     * The list is kept by reference, so checkbox changes to activated flags are visible in the
     * caller's list.
     */
    public HueLightActivationAdapter(Context context, List<HUEGroupEditFragment.PHLightDisplay> lightDisplays, IHUEGroupEditor listener) {
        mInflater = LayoutInflater.from(context);
        this.lightDisplays = lightDisplays;
        mListener = listener;
    }

    /**
     * The number of items in the list is determined by the number of light
     * displays in our list.
     *
     * @see android.widget.ListAdapter#getCount()
     */
    @Override
    public int getCount() {
        return lightDisplays.size();
    }

    /**
     * Returns the light display at the given position.
     *
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return lightDisplays.get(position);
    }

    /**
     * All items share the id 0.
     *
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Make a view to hold each row.
     *
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Builds the holder on first inflation; recycled views reuse the holder in their tag
        // instead of calling findViewById again.
        HueLightListItem listItem;
        final HUEGroupEditFragment.PHLightDisplay lightDisplay = lightDisplays.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.light_item, null);
            listItem = new HueLightListItem();
            listItem.lightActivated = (CheckBox) convertView.findViewById(R.id.light_activated);
            listItem.lightName = (TextView) convertView.findViewById(R.id.light_name);
            convertView.setTag(listItem);
        } else {
            listItem = (HueLightListItem) convertView.getTag();
        }

        // A recycled checkbox still carries the listener of the item it showed before. Calling
        // setChecked first would fire that listener and write the new state into the wrong item.
        listItem.lightActivated.setOnCheckedChangeListener(null);
        listItem.lightActivated.setChecked(lightDisplay.activated);
        listItem.lightName.setText(lightDisplay.toString());

        listItem.lightActivated.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag follows both checking and unchecking, but the editor is told only about
                // newly checked lights.
                lightDisplay.activated = isChecked;
                if(isChecked){
                    mListener.onLightSelected(lightDisplay.light);
                }
            }
        });


        return convertView;
    }

    class HueLightListItem {
        private TextView lightName;
        private CheckBox lightActivated;
    }

    /**
     * Stores the given list as is, so later changes to it show up on the next refresh.
     */
    public void updateData(List<HUEGroupEditFragment.PHLightDisplay> lightDisplays) {
        this.lightDisplays = lightDisplays;
        // refresh the UI
        notifyDataSetChanged();
    }
}
