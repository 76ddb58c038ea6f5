/*
 * Builds a plain-text ACTION_SEND intent with the app name as subject and share_text filled with
 * the name and store link. It shows the system chooser, then finishes at once.
 */
package com.belvelor.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

//Empfiehlt die App weiter: Text mit dem Store-Link, dann zurueck
public class ShareActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(this.getClass().getSimpleName(), "Starting Share dialog");

		String appName = getResources().getString(R.string.app_name);
		// The store link follows the flavor's package name.
		String storeLink = "https://play.google.com/store/apps/details?id=" + getPackageName();

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
		sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text, appName, storeLink));
		startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_chooser_title)));

		// Finishing right after startActivity means this activity, which sets no content view,
		// never stays on screen.
		finish();
	}

}
