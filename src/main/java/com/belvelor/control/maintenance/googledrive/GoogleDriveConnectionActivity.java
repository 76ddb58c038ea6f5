package com.belvelor.control.maintenance.googledrive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.belvelor.control.Context;

import java.io.IOException;
import java.util.Arrays;

/**
 * Abstract Base class for connecting to google drive.
 *
 */
public abstract class GoogleDriveConnectionActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	private static final String TAG = "BaseDriveActivity";
	public final static String EXTRA_SYNC_TYPE = "SYNC_TYPE";
	public final static int SYNC_TYPE_LOCAL_TO_REMOTE = 0;
	public final static int SYNC_TYPE_REMOTE_TO_LOCAL = 1;
	protected GoogleAccountCredential credential = null;
	/**
	 * Each instance builds its own Drive service on its own credential, so it follows the account
	 * picked in this instance.
	 */
	protected Drive service = null;

	/**
	 * Request code for google play services
	 */
	protected static final int REQUEST_CODE_RESOLUTION = 1;
	protected static final String EXTRA_ACCOUNT_NAME = "account_name";

	/**
	 * Google API client.
	 */
	protected GoogleApiClient mGoogleApiClient = null;
	
	static final int REQUEST_ACCOUNT_PICKER = 2;
	static final int REQUEST_AUTHORIZATION = 3;
	static final int COMPLETE_AUTHORIZATION_REQUEST_CODE = 4;	
	
	// Optional account name
	String mAccountName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(this.getClass().getSimpleName(), "onCreate ");
		
		// Google Accounts
		if (credential == null) {
			// Requests the full Drive scope for the REST service, while the GoogleApiClient only
			// asks for the file and app-folder scopes.
			credential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(DriveScopes.DRIVE));
			Log.d(this.getClass().getSimpleName(), "Created credential object.");
		}

		// Every creation starts with the account chooser; the chosen name arrives in
		// onActivityResult under REQUEST_ACCOUNT_PICKER.
		startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
	}
	
	  @Override
	  protected void onStart() {
		    int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		    Log.d(this.getClass().getSimpleName(),"Available: " + available + " " + GooglePlayServicesUtil.getErrorString(available));
		  	Log.d(this.getClass().getSimpleName(), "onStart");
		    super.onStart();
	  }
	  
	@Override
	protected void onResume() {
		Log.d(this.getClass().getSimpleName(), "onResume");
		super.onResume();
	}	

	@Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
		Log.d(this.getClass().getSimpleName(), "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // The user finished a resolution started in onConnectionFailed; reconnecting lets
        // onConnected continue the flow.
        case REQUEST_CODE_RESOLUTION:
            if (resultCode == RESULT_OK) {
            	if(mGoogleApiClient != null) {
            		mGoogleApiClient.connect();
            	}
            }
            break;
        case REQUEST_ACCOUNT_PICKER:
			if (resultCode == RESULT_OK && data != null
					&& data.getExtras() != null) {
				mAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (mAccountName != null) {
					credential.setSelectedAccountName(mAccountName);
					Log.d(TAG, "Setting account name: " +  mAccountName);
					// The client is built only once, so the account name passed in here stays
					// fixed even if another account is chosen later.
					if (mGoogleApiClient == null) {
						mGoogleApiClient = new GoogleApiClient.Builder(this)
								.addApi(com.google.android.gms.drive.Drive.API)
								.addScope(com.google.android.gms.drive.Drive.SCOPE_FILE)
								.addScope(com.google.android.gms.drive.Drive.SCOPE_APPFOLDER)
								.addConnectionCallbacks(this)
								.addOnConnectionFailedListener(this)
								.setAccountName(mAccountName) // add account name
								.build();
					}
					// onConnected does not fire again for a client that is already connected, so
					// the authentication steps are run directly here.
					if(getGoogleApiClient().isConnected()) {
						doAuthentication();
						checkIfAuthenticationValid();
					} else {
						getGoogleApiClient().connect();
						Log.d(this.getClass().getSimpleName(), "Not connected, retry.");
					}
				}
			}
			break;
        
        case REQUEST_AUTHORIZATION:
          if (resultCode == Activity.RESULT_OK) {
        	  checkIfAuthenticationValid();
          } else {
              startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);            	  
          }
          break;
        // Result of the consent screen started from checkIfAuthenticationValid. On success
        // doAction runs on the main thread without a fresh probe.
        case COMPLETE_AUTHORIZATION_REQUEST_CODE:
            if (resultCode == RESULT_OK) {
                Log.d(TAG,"App is authorized, you can go back to sending the API request");
                this.doAction();
            } else {
                Log.d(TAG,"User denied access, show him the account chooser again");
            }
            break;
	default:
		break;
        }

    }

	/**
	 * The client is disconnected whenever the activity leaves the foreground, including while the
	 * account chooser or consent screen is shown.
	 */
	@Override
	protected void onPause() {
		// Disconnect Google API
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		super.onPause();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i(TAG, "GoogleApiClient connected");
		// Connection without a chosen account does nothing; the account picker result drives the
		// flow.
		if(mAccountName != null) {
			doAuthentication();
			checkIfAuthenticationValid();
		}
	}

	/**
	 * Probes the Drive service with a blocking folder query on a worker thread. On success
	 * doAction runs on that worker thread, so subclasses get doAction on either thread.
	 * Recoverable auth failures open the consent screen; other IOExceptions show a message and
	 * doAction is not called.
	 */
	private void checkIfAuthenticationValid() {
		Thread t = new Thread(new Runnable()  {
		    @Override
		    public void run() {
					try {
							// Requires service to be non-null; every caller runs doAuthentication
							// first.
							Drive.Files.List request = service.files().list().setQ("mimeType = 'application/vnd.google-apps.folder' and title = 'backup' ");
						       request.execute();
					       	// If authentication is ok, actual action will be executed
					       GoogleDriveConnectionActivity.this.doAction();
						  } catch (UserRecoverableAuthIOException e) {
							  e.printStackTrace();
							  // In this case, the user will need to accept the permission
							  startActivityForResult(e.getIntent(),COMPLETE_AUTHORIZATION_REQUEST_CODE);
					    } catch (IOException ioe) {
					    	ioe.printStackTrace();
					    	runOnUiThread(new Runnable() {
					    		@Override
					    		public void run() {
					    			showMessage("Google Drive could not be accessed.");
					    		}
					    	});
					    }
		    }
		});

		t.start();
	}

	/**
	 * Builds this instance's service only on first use.
	 */
	private void doAuthentication() {
		Log.d(this.getClass().getSimpleName(), "Account name: " + (credential.getSelectedAccountName() != null ? credential.getSelectedAccountName() : "-"));
	       if (service == null) {
				Log.d(this.getClass().getSimpleName(), "Authentication Account: " + this.mAccountName);
	           service = getDriveService(credential);	          
				Log.d(this.getClass().getSimpleName(), "Starting to list files.");
	       } else {
				Log.d(TAG, "Service != null");
	       }
	}

	/**
	 * Implement the actions to be taken in subclasses.
	 */
	protected abstract void doAction();

	@Override
	public void onConnectionSuspended(int cause) {
		Log.i(TAG, "GoogleApiClient connection suspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Called whenever the API client fails to connect.
		Log.i(TAG, "GoogleApiClient connection failed: " + result.toString() + " Errorcode: " + result.getErrorCode());
		// Without a resolution only an error dialog is shown; request code 0 is not handled in
		// onActivityResult.
		if (!result.hasResolution()) {
			// show the localized error dialog.
			GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this,
					0).show();
			return;
		}
		// The failure has a resolution. Resolve it.
		// Called typically when the app is not yet authorized, and an
		// authorization
		// dialog is displayed to the user.
		try {
			// The outcome returns as REQUEST_CODE_RESOLUTION.
			result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "Exception while starting resolution activity", e);
		}
	}

	/**
	 * Show a message.
	 * @param message
	 */
	public void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public GoogleApiClient getGoogleApiClient() {
		return mGoogleApiClient;
	}
	
	 /**
	   * Build a Drive Service object.
	   *
	   * @param credential an authorized Credential object
	   * @return Drive object that is ready to make requests
	   */
	  protected Drive getDriveService(GoogleAccountCredential credential) {
		  // The application name sent with requests is the app's package name.
		  Drive.Builder builder = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential);
		  String appName = Context.getStaticContext().getApp().getPackageName();
		  builder.setApplicationName(appName);
		  builder.setRootUrl(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_key_drive_root_url", Drive.DEFAULT_ROOT_URL));
			Log.d(this.getClass().getSimpleName(), "Setting application id: " + builder.getApplicationName());
		return builder.build();
	  }
}
