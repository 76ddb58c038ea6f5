/*
 * Lists UPnP media devices found on the LAN so the user can pick one, and moves on to the main
 * activity as soon as a usable device is known. Shared state lives in the application, cast to
 * UPNPServiceProvider, which owns the discovery service and the device manager. onCreate forwards
 * at once when auto-forward is requested and the stored devices still check out; otherwise it
 * registers this listener and starts a search. onResume registers again, clears the cached groups
 * and searches again. Discovery callbacks post their work to the UI thread, where deviceAdded
 * filters devices, names each by the group it coordinates, and may forward automatically.
 */
package com.belvelor.control.bindings.cling;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvelor.control.upnplib.R;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.registry.Registry;

public class ClingUPNPActivity extends Activity implements ClingUPNPService.ClingUPNPListener {
	// Intent extra deciding whether to forward automatically
	public static final String EXTRA_AUTO_FORWARD = "AUTO_FORWARD";
	
    public final String TAG = "UPNPActivity";
    /**
     * Set true on each resume, then replaced by the intent's AUTO_FORWARD extra when the intent
     * carries one. It decides whether deviceAdded may forward on its own.
     */
    boolean mAutoForward;

	private TextView mServicesText;
    private ListView mDeviceListView;
    /**
     * Shows each DeviceDisplay through its toString, which is its group name or id; entries match
     * by underlying device.
     */
    private ArrayAdapter<DeviceDisplay> listAdapter;
    
    /**
     * Delay before forwarding once the stored device has been found but not all groups have been
     * seen yet.
     */
    private final int WAIT_AFTER_SELECTED_DEVICE_FOUND_IN_MS = 5000;
    
    /**
     * At most one pending delayed forward exists at a time; null means none has been started or it
     * was cleared after a full match.
     */
    CountDownTimer mCurrentCountdownTimer = null;

    
    @Override
    protected void onDestroy() {
        // Unregistering stops discovery callbacks from updating this screen's adapter after it is
        // destroyed.
        super.onDestroy();

        ((UPNPServiceProvider) getApplication()).getUpnpService().removeListener( this );
        // A pending forward must not open the main activity from a closed screen.
        if (mCurrentCountdownTimer != null) {
            mCurrentCountdownTimer.cancel();
        }
    }

    /* 	---------------------------------------------------------------------
    	Main activity starting tasks overrides
    	---------------------------------------------------------------------
    */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Window features must be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.upnp);

        mServicesText = (TextView)findViewById(R.id.upnp_server_instructions);
        mServicesText.setText(this.getResources().getString(R.string.upnp_server_instructions));
        listAdapter = new ArrayAdapter<DeviceDisplay>(this, android.R.layout.simple_list_item_1);
        mDeviceListView = (ListView)findViewById(R.id.upnp_servers_list);
        mDeviceListView.setAdapter(listAdapter);
        Log.d("UPNP", "Binding UPNP service");
        
        // With an intent present, a missing extra reads as false, so auto-forward happens only
        // when the caller asks for it explicitly.
        boolean autoForward = true;
    	Intent intent = getIntent();
    	if (intent != null) {
    		autoForward = intent.getBooleanExtra(ClingUPNPActivity.EXTRA_AUTO_FORWARD, false);
    	}
   		
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        		// Choosing a row makes that device current by its id, marks UPnP ready and opens
        		// the main activity.
        		DeviceDisplay dd = (DeviceDisplay)mDeviceListView.getItemAtPosition(position);
        		// The pending forward to the stored device is dropped; the choice opens the main
        		// activity once.
        		if (mCurrentCountdownTimer != null) {
        			mCurrentCountdownTimer.cancel();
        		}
                ((UPNPServiceProvider) getApplication()).getUPNPDeviceManager().setCurrentDevice(dd.getId(), dd.getDevice());
                ((UPNPServiceProvider) getApplication()).setUPNPReady();
                ((UPNPServiceProvider) getApplication()).openMainActivity(ClingUPNPActivity.this, true);
        	}
        } );
        
        // The search path also gets the listener again from onResume, which runs after onCreate.
        if (autoForward && ((UPNPServiceProvider) getApplication()).getUpnpService().checkStoredDevices()) {
        	Log.d(TAG, "Auto forwarding because current devices valid.");

        	((UPNPServiceProvider) getApplication()).setUPNPReady();
            ((UPNPServiceProvider) getApplication()).openMainActivity(this, true);
        } else {
	       	((UPNPServiceProvider) getApplication()).getUpnpService().addListener(this);
	       	((UPNPServiceProvider) getApplication()).getUpnpService().startSearch();
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();

    	Log.d(TAG, "onResume");
    	
        // Clearing the current groups makes the next accepted device trigger a fresh group lookup
        // for this search.
        mAutoForward = true;

       	((UPNPServiceProvider) getApplication()).getUpnpService().addListener(this);
        ((UPNPServiceProvider) getApplication()).getUPNPDeviceManager().setCurrentGroups(null);
        ((UPNPServiceProvider) getApplication()).getUpnpService().searchAgain();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Item 0 searches again. Item 1, deactivating the binding, is offered only when the
	    // package name lacks "upnp".
	    menu.add(0, 0, 0, R.string.searchLAN).setIcon(android.R.drawable.ic_menu_search);
	    if (!getApplication().getPackageName().contains("upnp")) {
	    	menu.add(0, 1, 0, R.string.deactivateBinding).setIcon(android.R.drawable.ic_menu_search);
	    }
	    
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Ids match those assigned in onCreateOptionsMenu.
	    switch(item.getItemId()) {
	    case 0:
			Toast.makeText(this, R.string.searchingLAN, Toast.LENGTH_SHORT).show();
			((UPNPServiceProvider) getApplication()).getUPNPDeviceManager().setCurrentGroups(null);
			((UPNPServiceProvider) getApplication()).getUpnpService().searchAgain();
	    	break;
	    	
	    case 1:
			Toast.makeText(this, R.string.deactivatingBinding, Toast.LENGTH_SHORT).show();
			((UPNPServiceProvider) getApplication()).deactivateBinding();
            ((UPNPServiceProvider) getApplication()).openMainActivity(this, true);
            break;
        default:
	    	break;
	    }

	    return false;
	}

    /* 	---------------------------------------------------------------------
		UPNP Listener events
		---------------------------------------------------------------------
	*/
    @Override
    public void remoteDeviceDiscoveryFailed(final Registry registry, final RemoteDevice device, final Exception ex) {
        // Posted with runOnUiThread so the toast is shown from the UI thread, whatever thread the
        // callback came on.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(
                    ClingUPNPActivity.this,
                    "Discovery failed of '" + device.getDisplayString() + "': "
                            + (ex != null ? ex.toString() : "Couldn't retrieve device/service descriptors"),
                    Toast.LENGTH_LONG
                ).show();
            }
        });
    }

	/**
	 * Handles each discovered device on the UI thread. It drops devices without manufacturer
	 * details, from another manufacturer, lacking an AVTransport service, or not fully loaded. It
	 * lists only group coordinators, under their group name, and keeps the other devices aside in
	 * the manager. Every listed device is added to the manager. While auto-forward is on, it
	 * selects the stored device and forwards once all groups are covered, or after a delay.
	 */
	public void deviceAdded(final Device device) {
	    runOnUiThread(new Runnable() {
            public void run() {
            	UPNPDeviceManager deviceManager = ((UPNPServiceProvider) getApplication()).getUPNPDeviceManager(); 
            	
            	// The manufacturer comparison ignores case; any other manufacturer is skipped.
            	if (device.getDetails() == null || device.getDetails().getManufacturerDetails() == null) {
            		Log.d(TAG, "No information.");
            		return;
            	} else if (!"Sonos, Inc.".equalsIgnoreCase(device.getDetails().getManufacturerDetails().getManufacturer())) {
            		Log.d(TAG, "Not a Sonos device. Manufacturer: " + device.getDetails().getManufacturerDetails().getManufacturer());
            		return;
            	}
            	
            	boolean serviceAvailable = false;
            	
            	// Get the AV transport service 
    	        ServiceId avTransportServiceId = new ServiceId("upnp-org", "AVTransport");
    	        // Get the service for the id
    	        for(Service service : device.findServices()) {
    	        	if(service.getServiceId().equals(avTransportServiceId)) {
    	        		serviceAvailable = true;
    	        		break;
    	        	}
    	        }
    	        
        		if (!serviceAvailable) {
    	        	Log.d("UPNP", "No AV service, skipping. Manufacturer: " + device.getDetails().getManufacturerDetails().getManufacturer());
    	        	return;
    	        }
            	
            	DeviceDisplay d = new DeviceDisplay(device);
            	
            	// Any id containing an asterisk is skipped, which includes every device not yet
            	// fully loaded, since getId appends " *"; such a device can be accepted when it is
            	// reported again.
            	if (d.getId().contains("*")) {
            		Log.d(TAG, "Name contained *, skipping.");
            		return;
            	}
            	
            	String udn = deviceManager.getUdnFromDevice(device);
            	
            	// Groups are fetched once per search, from the first accepted device, and are
            	// reset to null in onResume and by the search menu item.
            	if (deviceManager.getCurrentGroups() == null) {
            		deviceManager.setCurrentGroups(((UPNPServiceProvider) getApplication()).getUpnpService().getAllGroups(device));
            	}
        		
        		String group = ((UPNPServiceProvider) getApplication()).getUpnpService().getCoordinatedGroup(udn, deviceManager.getCurrentGroups());
        		
        		// Only a group's coordinator appears in the list, labelled with the group name.
        		if (group == null) {
        			Log.d(TAG, "Device " + udn + " is not coordinator of any group");
        			((UPNPServiceProvider) getApplication()).getUPNPDeviceManager().addNonCoordinatingDevice(d);
        			return;
        		} else {
        			d.setName(group);
        		}

            	// getPosition matches by underlying device, so a re-reported device replaces its
            	// old entry at the same index. A renamed group is then updated in place instead of
            	// being duplicated or moved.
            	int position = listAdapter.getPosition(d);
            	
            	if (position >= 0) {
                   // Device already in the list, re-set new value at same position
                   listAdapter.remove(d);
                   listAdapter.insert(d, position);
                   Log.d(TAG, "Adding server " + d.getId());
            	}
            	else {
            		listAdapter.add(d);
            	}
            	
            	// Switches the note below the list to the hint shown once devices have been found.
            	mServicesText = (TextView)findViewById(R.id.upnp_servers_note);
        		mServicesText.setText(ClingUPNPActivity.this.getResources().getString(R.string.upnp_server_instructions_found));

            	// An explicit AUTO_FORWARD extra overrides the true set in onResume; without the
            	// extra, auto-forward stays on.
            	Intent intent = getIntent();
                if (intent != null && intent.hasExtra(EXTRA_AUTO_FORWARD)) {
                	mAutoForward = intent.getBooleanExtra(EXTRA_AUTO_FORWARD, false);
                }
                
        		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
        		// The stored selection is compared with the listed device's id. That id never
        		// carries the " *" suffix here, because such devices were skipped above.
        		String id = sharedPreferences.getString("pref_key_upnpserver", null);
        		Log.d("UPNPActivity", "Stored UPNP server is: " + id);
        		
        		Log.d("UPNP", "Found device: " + device.toString());
        		
        		((UPNPServiceProvider) getApplication()).getUPNPDeviceManager().addDevice(d);
        		
            	if (mAutoForward) {
            		if (id != null && id.equals(d.getId())) {
            			Log.d(TAG, "Setting current device to " + d.getId());
            			((UPNPServiceProvider) getApplication()).getUPNPDeviceManager().setCurrentDevice(d.getId(), d.getDevice());
            		}
            		
            		int foundDevices = ((UPNPServiceProvider) getApplication()).getUPNPDeviceManager().getNumberOfDevices();
            		
            		// Forwards at once when the devices counted by the manager cover the known
            		// groups and a current device is set. For example, 3 groups with 3 devices
            		// counted and the stored one among them forwards; with 2 of 3 it waits. Any
            		// pending timer is cancelled first, so it cannot open the main activity a
            		// second time.
            		if (deviceManager.getCurrentGroups().size() <= foundDevices &&
            			((UPNPServiceProvider) getApplication()).getUPNPDeviceManager().getCurrentDevice() != null) {
            			
            			Log.d(TAG, "All devices found. Size: " + deviceManager.getCurrentGroups().size());
            			
                		if (mCurrentCountdownTimer != null) {
                			mCurrentCountdownTimer.cancel();
                			mCurrentCountdownTimer = null;
                		}
            			
                		((UPNPServiceProvider) getApplication()).setUPNPReady();
						((UPNPServiceProvider) getApplication()).openMainActivity(ClingUPNPActivity.this, true);
            		} else {
            			Log.d(TAG, "Not all devices found yet or none selected yet. Size: " + deviceManager.getCurrentGroups().size() + " Currently found: " + foundDevices);
            			// Started only once, and only when the device just found is the stored
            			// one. For example, with 2 of 3 groups found, the main activity opens 5 s
            			// later if a current device is still set, unless a row click or a full
            			// match cancels it first.
            			if (mCurrentCountdownTimer == null && id != null && id.equals(d.getId())) {
            				// The tick interval equals the total time, so the timer only serves to
            				// run onFinish after the delay.
            				mCurrentCountdownTimer = new CountDownTimer(WAIT_AFTER_SELECTED_DEVICE_FOUND_IN_MS, WAIT_AFTER_SELECTED_DEVICE_FOUND_IN_MS) {
            					@Override
		                        public void onTick(final long millisUntilFinished) {
		                                // Nothing to do here
			                	}
			
		                    	@Override
		                        public void onFinish() {
		                    		// If no current device is set when the delay ends, nothing
		                    		// happens and the user stays on the list.
		                    		if (((UPNPServiceProvider) getApplication()).getUPNPDeviceManager().getCurrentDevice() == null) {
		                    			return;
		                    		} else {
		                    			((UPNPServiceProvider) getApplication()).setUPNPReady();
		                    			((UPNPServiceProvider) getApplication()).openMainActivity(ClingUPNPActivity.this, true);
		                    		}
		                    	}
        				}.start();
            			}
            		}
            	}
            }
        });
    }

    public void deviceRemoved(final Device device) {
        runOnUiThread(new Runnable() {
            public void run() {
                // A new wrapper finds the listed entry because DeviceDisplay equality follows the
                // device; the device manager forgets the device as well.
                listAdapter.remove(new DeviceDisplay(device));
            }
        });

        ((UPNPServiceProvider) getApplication()).getUPNPDeviceManager().removeDevice(device);
    }
}
