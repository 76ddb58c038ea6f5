/*
 * Shows the store items known to the shared BillingService instance in a list, and starts the
 * purchase flow when a tapped item is not yet owned. The purchase screen is launched through an
 * IntentSender with REQUEST_CODE_PURCHASE. Its answer arrives in onActivityResult, which triggers
 * a synchronous refresh of the service and then rebuilds the list. The same mPurchases list object
 * is given to the adapter, so it is filled or cleared in place and the adapter is then notified.
 */
package com.belvelor.control.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belvelor.control.commonlib.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingActivity extends Activity {
	
	public static final int REQUEST_CODE_PURCHASE = 1001;
	/**
	 * Static, and set from resources in onCreate so that PurchaseItem.toString can show the
	 * localized label. Until an activity has been created it holds the English default.
	 */
	public static volatile String BOUGHT_STRING = "Bought";
	
	private ListView mResultsListView;
	private PurchaseItemListAdapter mResultsAdapter;
	private List<BillingService.PurchaseItem> mPurchases = new ArrayList<BillingService.PurchaseItem>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.billing);
		BillingActivity.BOUGHT_STRING = getResources().getString(R.string.menu_billing_bought); 
		mResultsListView = (ListView)findViewById(R.id.billing_products_list);
		
		mResultsAdapter =  new PurchaseItemListAdapter(BillingActivity.this, mPurchases);
		mResultsListView.setAdapter(mResultsAdapter);
		mResultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
                @Override
                public void onItemClick(AdapterView<?> a, View v, int i, long id) 
                {
               	 BillingService.PurchaseItem clicked = (BillingService.PurchaseItem)mResultsAdapter.getItem(i);
               	 Log.d(this.getClass().getSimpleName(), "Buying: " + clicked.id + " " + clicked.title + " sig: " + clicked.signature);
               	 if (!clicked.owned)
               	 {
               		 buy(clicked.id, clicked.signature);
               	 }
               	 else
               	 {//already bought
               		Toast.makeText(getBaseContext(), "Item already bought.", Toast.LENGTH_LONG).show();
               	 }

                }
		});	
		
		// If the billing service was never created, the list simply stays empty, because nothing
		// here waits for a connection.
		if (BillingService.mServiceInstance != null)
		{
			mPurchases.addAll(BillingService.mServiceInstance.getResults());
			mResultsAdapter.updateData(mPurchases);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	public void buy(String identifier, String signature) 
	{
		Bundle buyIntentBundle = null;
		// getBillingService can be non-null while isConnected is false, namely when billing was
		// reported unsupported, so both are checked.
		if (BillingService.mServiceInstance == null || BillingService.mServiceInstance.getBillingService() == null || !BillingService.mServiceInstance.isConnected())
		{
			Toast.makeText(getBaseContext(), "Billing service not available", Toast.LENGTH_LONG).show();
			return;
		}
		try {
			// 3 is the in-app billing API version and "inapp" is the product type. The signature
			// goes in as the last argument, and it is an empty string for items loaded from the
			// store list.
			buyIntentBundle = BillingService.mServiceInstance.getBillingService().getBuyIntent(3, this.getPackageName(),
	        		identifier, "inapp", signature);
	
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getBaseContext(), "Billing service not available: " + e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}

	    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	    try {
			// The three zeros change no intent flags and add none, and the request code lets
			// onActivityResult pick out this flow's reply.
			startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_PURCHASE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
	    } catch (IntentSender.SendIntentException e) {
	        e.printStackTrace();
	    }
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(this.getClass().getSimpleName(), "onActivityResult: " + resultCode);
		if (requestCode == REQUEST_CODE_PURCHASE) {

	        if (data != null) {

	        	int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	        	String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	        	String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

	            // The bought product id is only logged here, because ownership is taken from the
	            // service refresh below, not from this data.
	            if (resultCode == RESULT_OK) {
	                try {
	                    JSONObject jo = new JSONObject(purchaseData);
	                    String sku = jo.getString("productId");
	                    Log.d(this.getClass().getSimpleName(), "You have bought the " + sku + ". Excellent choice, adventurer!");
	                }
	                catch (JSONException e) {
	                	Log.d(this.getClass().getSimpleName(), "Failed to parse purchase data.");
	                    e.printStackTrace();
	                }

	            }
	            else
	            {
	            	Log.d(this.getClass().getSimpleName(), "Result code: " + resultCode);
	            }
	            // Refresh runs whatever the result code is, as long as data came back. The list is
	            // cleared before refilling so entries are not duplicated.
	            if (BillingService.mServiceInstance != null && BillingService.mServiceInstance.isConnected())
	            {
		            BillingService.mServiceInstance.refresh();
		            mPurchases.clear();
		    		mPurchases.addAll(BillingService.mServiceInstance.getResults());
		    		mResultsAdapter.updateData(mPurchases);
	            }
	        }           
	    }
	}
}
