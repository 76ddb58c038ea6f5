/*
 * Connects to the Google Play in-app billing service and keeps a map, keyed by product id, of the
 * store items and which of them the user owns. Constructing an instance publishes it in the static
 * mServiceInstance that the billing screen reads. Once connected, and if billing is supported,
 * refresh rebuilds the map in two passes. First it loads the details of three fixed product ids,
 * marked not owned. Then it reads the purchase list, marking known ids owned and adding bare
 * entries for unknown ones.
 */
package com.belvelor.control.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService implements ServiceConnection {

	public static final String INAPP_FEATURE_PARTYMODE = "partymode";
	public static final String INAPP_FEATURE_PREMIUM_FEATURES = "premium_features";
	public static final String INAPP_FEATURE_LAVA_LAMP = "lava_lamp";
	
	public static BillingService mServiceInstance = null;
	
	public static final String TAG = "ServiceConnection";
	/**
	 * Sent with every billing call, so setPackageName must run before the connection for the
	 * support check to use the new value.
	 */
	private static String mPackageName = "com.belvelor.control";
	
	IInAppBillingService mService = null;
	private boolean mConnected = false;
	
	public Map<String, PurchaseItem> mResults = new HashMap<String, PurchaseItem>();
	/**
	 * Ids are appended on each refresh without being cleared, so an id may appear more than once.
	 * isItemPurchased only tests membership, so repeats don't change its answer.
	 */
	public List<String> mPurchasedItems = new ArrayList<String>();
	
	public BillingService()
	{
		mServiceInstance = this;
	}
	
	public boolean isConnected()
	{
		// Once any instance has been constructed the static is non-null, so in effect this reports
		// mConnected.
		return (mServiceInstance != null && mConnected);
	}
	
	public static void setPackageName(String packageName)
	{
		mPackageName = packageName;
	}
	
	/**
	 * This is an inner class, so each item is tied to a BillingService instance. Price and
	 * signature stay null for entries created from the purchase list.
	 */
	public class PurchaseItem
	{
		public String id;
		public String title;
		public String description;
		public String signature;
		public String price;
		public boolean owned;
		
		public String toString()
		{
			// For example, title Lava, description Light show and owned give "Lava - Light show
			// (Bought)" with the default label.
			return this.title + " - " + this.description + (this.owned ? (" (" + BillingActivity.BOUGHT_STRING + ")") : "");
		}
	}
	
	public IInAppBillingService getBillingService()
	{
		return mService;
	}
	
	public List<PurchaseItem> getResults()
	{
		List<PurchaseItem> results = new ArrayList<PurchaseItem>();
		// Copies the map values into a new list, whose order follows HashMap iteration rather than
		// the order the products were requested.
		for (Map.Entry<String, PurchaseItem> p : mResults.entrySet())
		{
			results.add(p.getValue());
		}
		return results;
	}
	
	public boolean isItemPurchased(String name)
	{
		return mPurchasedItems.contains(name);
	}
	
	public void onServiceDisconnected(ComponentName name) {
    	Log.d(this.getClass().getSimpleName(), "Billing disconnected.");
        mService = null;
        mConnected = false;
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
    	Log.d(this.getClass().getSimpleName(), "Billing connected.");
       try 
       {
    	    mService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
    		// A response code of 0 means billing is supported. Any other answer, or any throwable,
    		// leaves mConnected false, though mService may already be set.
    		if (mService != null && mService.isBillingSupported(3, mPackageName, "inapp") == 0)
    		{		
    			mConnected = true;
    			refresh();
            }
    	  }
    	  catch (NoClassDefFoundError ex)
    	  {
    		  Log.d(TAG, "Billing class not found error");
    		  ex.printStackTrace();
    	  }
    	  catch (Throwable t)
    	  {
    		  Log.d(TAG, "Billing error");
    		  t.printStackTrace();
    	  }
    }
    
    public void refresh()
    {
    	if (mConnected)
    	{
	    	// Clearing first and listing store items before purchases matters: purchased ids then
	    	// find their store entries and are flagged owned, instead of being added as bare
	    	// entries.
	    	mResults.clear();
	    	listAvailableItems();
	    	queryForPurchasedItems();
    	}
    }
    
    public void queryForPurchasedItems()
    {
    	try 
    	{
			Bundle ownedItems = mService.getPurchases(3, mPackageName, "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0)
			{
				ArrayList<String>  ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			    ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			    ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
			    ownedItems.getString("INAPP_CONTINUATION_TOKEN");
			    Log.d(this.getClass().getSimpleName(), "Found purchases: " + purchaseDataList.size());
			    if (ownedSkus == null)
			    {
			    	Log.d(this.getClass().getSimpleName(), "Ownedskus was null.");
			    }
			    else
			    {
				    // For example, take owned ids lava_lamp and xyz. lava_lamp was listed, so its
				    // entry is flagged owned. xyz was not, so a new owned entry is stored with
				    // title and description xyz and no price.
				    for (int i = 0; i < ownedSkus.size(); ++i)
				    {
				    	String sku = ownedSkus.get(i);
				    	
				    	if (sku != null && !sku.isEmpty())
				    	{
				    		//check if we already know about these skus
					    	if (this.mResults.containsKey(sku))
					    	{
					    		PurchaseItem result = this.mResults.get(sku);
					    		if (result != null)
					    		{
					    			result.owned = true;				    		
					    			mPurchasedItems.add(sku);
					    		}				    	
					    	}
					    	else
					    	{
					    		PurchaseItem result = new PurchaseItem();
					    		result.id = sku;
					    		result.title = sku;
					    		result.description = sku;
					    		result.owned = true;
					    		this.mResults.put(sku, result);
					    		mPurchasedItems.add(sku);
					    	}
				    	}	
				    	else
				    	{
				    		// A null or empty id is stored under that key as an owned entry
				    		// labelled null, and it is not added to mPurchasedItems.
				    		PurchaseItem result = new PurchaseItem();
				    		result.id = "null";
				    		result.title = "null";
				    		result.description = "null";
				    		result.owned = true;
				    		this.mResults.put(sku, result);	
				    	}				    	
				    } 
			    }

			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}	
    }
    
    public void listAvailableItems()
    {
    	ArrayList<String> skuList = new ArrayList<String> ();
    	skuList.add(INAPP_FEATURE_LAVA_LAMP);
    	skuList.add(INAPP_FEATURE_PREMIUM_FEATURES);
    	skuList.add(INAPP_FEATURE_PARTYMODE);
    	
    	Bundle querySkus = new Bundle();
    	querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
    	try 
    	{
			// DETAILS_LIST holds one JSON object per product. A missing field throws
			// JSONException, which leaves the loop, so later products are not added.
			Bundle skuDetails = mService.getSkuDetails(3, mPackageName, "inapp", querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0)
			{
			   ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
	
			   for (String thisResponse : responseList) 
			   {
			      JSONObject object = new JSONObject(thisResponse);
			      String sku = object.getString("productId");
			      String price = object.getString("price");
			      String title = object.getString("title");
			      String description = object.getString("description");
			      
			      PurchaseItem result = new PurchaseItem();
			      result.id = sku;
			      result.signature = "";
			      result.title = title;
			      result.description = description;
			      result.price = price;
			      result.owned = false;
			      this.mResults.put(sku, result);
			   }
			}
    	} catch (RemoteException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}	
    }
}
