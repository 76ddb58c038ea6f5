package com.belvelor.control.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;

import com.belvelor.control.R;

/**
 * Opens the user's mail app with a prepared mail, and checks typed addresses.
 */
public class MailHelper {

	/**
	 * Only mail apps answer mailto:, the chooser lets the user pick one (or says there is none).
	 */
	public static void sendMail(Activity activity, String to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.mail_chooser_title)));
	}

	/**
	 * True for a plain address such as "name@example.com"; false for null, empty or malformed
	 * input.
	 */
	public static boolean isValidEmail(String email) {
		return email != null && !email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
