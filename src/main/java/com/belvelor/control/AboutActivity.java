/*
 * Shows the app name and its installed version name in a padded TextView built in code, with no
 * layout file.
 */
package com.belvelor.control;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

//Info zur App: Name und Version
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(this.getClass().getSimpleName(), "Starting About dialog");

		// Stays empty when the package lookup fails, so about_version is then formatted with an
		// empty version.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(this.getClass().getSimpleName(), "Version not found: " + e.getMessage());
		}

		TextView aboutText = new TextView(this);
		aboutText.setPadding(24, 24, 24, 24);
		aboutText.setText(getResources().getString(R.string.app_name) + "\n"
				+ getResources().getString(R.string.about_version, version));
		setContentView(aboutText);
	}

}
