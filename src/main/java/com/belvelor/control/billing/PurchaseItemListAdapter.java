/*
 * Renders purchase items in a list using the view-holder pattern, with a two-line row layout. The
 * title with its price goes in one text view and the description in the other, and the row turns
 * green when the item is owned and red otherwise. The adapter holds the caller's list by
 * reference, and updateData swaps that reference and tells the list view to redraw.
 */
package com.belvelor.control.billing;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvelor.control.billing.BillingService.PurchaseItem;
import com.belvelor.control.commonlib.R;

import java.util.List;

public class PurchaseItemListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
    private List<PurchaseItem> mPurchaseItems;

    public PurchaseItemListAdapter(Context context, List<PurchaseItem> results) {
        mInflater = LayoutInflater.from(context);
        mPurchaseItems= results;
    }

    public int getCount() {
        return mPurchaseItems.size();
    }

    public Object getItem(int position) {
        return mPurchaseItems.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so the list view cannot tell items apart by id.
        return 0;
    }
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        PurchaseListItem holder;

        if (convertView == null) 
        {
            convertView = mInflater.inflate(R.layout.selectbridge_item, null);
            holder = new PurchaseListItem();
            holder.purchaseName = (TextView) convertView.findViewById(R.id.bridge_mac);
            holder.purchaseDescription = (TextView) convertView.findViewById(R.id.bridge_ip);
            convertView.setTag(holder);
        } 
        else {
            holder = (PurchaseListItem)convertView.getTag();
        }
	
        PurchaseItem b = mPurchaseItems.get(position);
        // Both branches set the color because a recycled row keeps the previous item's background.
        if (b.owned)
        {
        	convertView.setBackgroundColor(Color.GREEN);
        }
        else
        {
        	convertView.setBackgroundColor(Color.RED);
        }
        holder.purchaseDescription.setText(b.description);
        // Items built from the purchase list have no price, so they show as, for example, "xyz
        // (null)".
        holder.purchaseName.setText(b.title + " (" + b.price + ")");

        return convertView;
    }

    class PurchaseListItem {
        private TextView purchaseName;
        private TextView purchaseDescription;
    }

    public void updateData(List<PurchaseItem> mResults) {
        this.mPurchaseItems = mResults;
        this.notifyDataSetChanged();
    }

}
