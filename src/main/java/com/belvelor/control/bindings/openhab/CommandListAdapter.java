/*
 * Adapter for the import checkbox list: each row shows one ItemControlActivation as a checkbox
 * labelled with the item name, and ticking it writes the activated flag back into that same
 * object. Rows are recycled with a holder kept in the view's tag, and the list is used by
 * reference, so the caller sees every change; updateData swaps in another list and redraws.
 */
package com.belvelor.control.bindings.openhab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvelor.control.R;
import com.belvelor.control.bindings.openhab.ChooseImportCommandsFragment.ItemControlActivation;

import java.util.List;

public class CommandListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<ItemControlActivation> itemControls;

    public CommandListAdapter(Context context, List<ItemControlActivation> itemControls) {
        mInflater = LayoutInflater.from(context);
        this.itemControls = itemControls;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommandListItem item;
        // A row is inflated only when ListView has no recycled view to offer; the holder stored in
        // its tag saves repeated view lookups on reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.command_item, null);
            item = new CommandListItem();
            item.commandActivated = (CheckBox) convertView.findViewById(R.id.command_activated);
            item.commandName = (TextView) convertView.findViewById(R.id.command_name);
            convertView.setTag(item);
        } else {
            item = (CommandListItem) convertView.getTag();
        }
        // Final so the listener created below stays tied to this row's activation even after the
        // row view is reused for another position.
        final ItemControlActivation itemControl = itemControls.get(position);
        // A recycled row still has the listener of the item it showed before; it is removed so
        // that setChecked does not write this item's state into that one.
        item.commandActivated.setOnCheckedChangeListener(null);
        item.commandActivated.setChecked(itemControl.activated);
        item.commandActivated.setText(itemControl.itemControl.getItemName());
        item.commandActivated.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean value) {
                itemControl.activated = value;
            }
        });


        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; BaseAdapter's hasStableIds is false by default, so ListView does
        // not depend on these ids.
        return 0;
    }

    @Override
    public int getCount() {
        return itemControls.size();
    }

    @Override
    public Object getItem(int position) {
        return itemControls.get(position);
    }

    public void updateData(List<ItemControlActivation> entries) {
        this.itemControls = entries;
        notifyDataSetChanged();
    }

    class CommandListItem {

        private CheckBox commandActivated;
        private TextView commandName;
    }
}
