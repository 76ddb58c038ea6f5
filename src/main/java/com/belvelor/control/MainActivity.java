/*
 * Launcher activity that only routes. On each start it stops if a duplicate install is detected;
 * otherwise it opens TTHIActivity when the "tthi" binding is active, or lets the binding factory
 * choose the next page.
 */
package com.belvelor.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.bindings.tthi.TTHIActivity;
import com.belvelor.control.maintenance.VersionCheck;

public class MainActivity extends Activity {

	public final String TAG = "MainActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		if (!checkDuplicateInstall())
		{
			Log.d(TAG,"Starting app");

			PreferenceManager.getDefaultSharedPreferences(this);
			IContext context = ((Talk2HUEApplication) getApplication()).getContext();
			IBinding tthiBinding = context.getBindingFactory().getBinding("tthi", context);
			// A missing or inactive binding ends routing here: the binding factory picks the next
			// screen, and this activity does not start TTHIActivity.
			if (tthiBinding == null || !tthiBinding.isActive()) {
				// Without an active music binding: the first binding to configure, or the talk screen
				context.getBindingFactory().forwardToNextPage(this, context, false);
				return;
			}
            
			Intent i = new Intent(MainActivity.this, TTHIActivity.class);
			i.putExtra("EXTRA_AUTO_SAVE", true);
			i.putExtra("AUTO_FORWARD", true);
			// These flags start TTHIActivity in a new task and clear the activities above it, so
			// it becomes the root and back does not return here.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Use FLAG_ACTIVITY_CLEAR_TASK only when SDK version >= 11 (CLEAR_TASK is only in API level 11 and higher)
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			MainActivity.this.startActivity(i);
		} else 
		{
			Log.d(TAG,"App is duplicate, not starting.");
		}
	}

	private boolean checkDuplicateInstall()
	{
		boolean ret = false;
		// A duplicate install only shows a long toast and returns true; onStart then skips all
		// routing.
		if (VersionCheck.isDuplicateInstall(getApplication()))
		{
			Toast toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.err_duplicate_apps), Toast.LENGTH_LONG);
			toast.show();		
			ret = true;
		}
		return ret;
	}
}
