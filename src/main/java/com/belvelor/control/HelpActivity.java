/*
 * Shows the bundled HTML help page in a WebView, chosen by the language of the context's locale,
 * with an up button in the action bar when there is one.
 */
package com.belvelor.control;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

//Hilfeanzeige
public class HelpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(this.getClass().getSimpleName(), "Starting Help dialog");

	    setContentView(R.layout.help);

	    final ActionBar	   actionBar = getActionBar();
	    if (actionBar != null)
	    	actionBar.setDisplayHomeAsUpEnabled(true);
	    else
			Log.d(this.getClass().getSimpleName(), "Error in SetDisplayHomeAsUp");
	    
	    WebView myWeb= (WebView) findViewById(R.id.helpViewer);
	    // Setting a WebViewClient keeps link clicks inside this WebView instead of handing them to
	    // another app.
	    myWeb.setWebViewClient(new WebViewClient());
		String languageExt = ((Talk2HUEApplication)getApplication()).getContext().getLocale().getLanguage();
		// Any language other than German or English, for example "fr", falls back to English, so
		// the URL becomes help_en.html.
		if ((!Locale.GERMAN.getLanguage().equals(languageExt)) && (!Locale.ENGLISH.getLanguage().equals(languageExt)))
		{
			languageExt = Locale.ENGLISH.getLanguage();
		}
		
		myWeb.loadUrl("file:///android_asset/help/help_" + languageExt + ".html");
	}

}
