package com.belvelor.control.configuration;

import android.util.Log;

import com.belvelor.control.itemcontrols.ItemControl;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Lists the item controls of the configuration being edited; rows show ItemControl.toString.
 */
public class ChooseItemsFragment extends ChooseEntriesFragment<ItemControl>
{
	public static final String TAG = "ChooseItemsFragment";

	@Override
	Collection<ItemControl> getEntries()
	{
		// Null after a load that found no readable item controls; the list then stays empty.
		Map<String, ItemControl> itemControls = mListener.getCurrentConfiguration().getParsedItemControls();
		return itemControls != null ? itemControls.values() : Collections.<ItemControl>emptyList();
	}

	@Override
	void onChoose(ItemControl itemControl)
	{
		mListener.onChooseItem(itemControl);
	}

	@Override
	void onAdd()
	{
		mListener.onAskForItemControlType();
	}

	@Override
	void onDelete(ItemControl itemControl)
	{
		Log.d(TAG, "Deleting item control: " + itemControl.getId());
		mListener.onDeleteItemControl(itemControl);
	}
}
