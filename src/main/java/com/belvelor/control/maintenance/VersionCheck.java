package com.belvelor.control.maintenance;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.belvelor.control.IContext;
import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.speech.SafeSpeechRecognizer;
import com.belvelor.control.speech.continuous.BeepHandlerService;

/**
 * Checks installed packages: the Google app, whose version decides how speech recognition is
 * handled, and the other builds of this app.
 */
public class VersionCheck {

	public static String TAG = "VersionCheck";

	public static final String GOOGLE_APP_PACKAGE = "com.google.android.googlequicksearchbox";

	/**
	 * Package names of every build of this app.
	 */
	public static final String[] APP_PACKAGES = {
		"com.belvelor.control",
		"com.belvelor.control.trial",
		"com.belvelor.control.pro",
		"com.belvelor.control.music",
		"com.belvelor.control.upnp"
	};

	/**
	 * Hands the Google app's package info, or null when it is not installed, to the speech
	 * classes.
	 */
	public static void checkVersions(Talk2HUEApplication app, IContext context) {
		PackageInfo googleInfo = getPackageInfo(app, GOOGLE_APP_PACKAGE);
		Log.d(TAG, "Google app " + (googleInfo != null ? "version " + googleInfo.versionName : "not installed"));

		SafeSpeechRecognizer.setGoogleAppInfo(googleInfo);
		BeepHandlerService.setGoogleAppInfo(googleInfo);
	}

	/**
	 * True when another build of this app than the running one is installed.
	 */
	public static boolean isDuplicateInstall(Application app) {
		String ownPackage = app.getPackageName();

		for (String appPackage : APP_PACKAGES) {
			if (!appPackage.equals(ownPackage) && getPackageInfo(app, appPackage) != null) {
				Log.d(TAG, "Found other installed build: " + appPackage);
				return true;
			}
		}
		return false;
	}

	private static PackageInfo getPackageInfo(Application app, String packageName) {
		try {
			return app.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
