package com.belvelor.control.bindings.tthi;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the found servers, one row each as "host port" (ServiceInfo.toString).
 * It keeps its own copy of the list, so the caller's list is never changed by it.
 */
public class ServiceInfoListAdapter extends ArrayAdapter<TTHIActivity.ServiceInfo> {

	public ServiceInfoListAdapter(Context context, List<TTHIActivity.ServiceInfo> serviceInfos) {
		super(context, android.R.layout.simple_list_item_1, new ArrayList<TTHIActivity.ServiceInfo>(serviceInfos));
	}

	public void updateData(List<TTHIActivity.ServiceInfo> serviceInfos) {
		clear();
		addAll(serviceInfos);
		notifyDataSetChanged();
	}
}
