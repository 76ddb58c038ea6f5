/*
 * Opens entries of the talk screen's options menu through UserSteps.menu and checks what each
 * leads to: the help page for the locale, the feedback poll's branches to store rating, mail or
 * dismissal, the tutorial's coaching dialogs with their effect on the continuous speech service,
 * and the problem report. Started activities are read from the application shadow's queue without
 * being launched. Each dialog is taken as the latest one Robolectric recorded, so every test reads
 * it right after the tap that opened it.
 */
package com.belvelor.control;

import static com.belvelor.control.UserSteps.menu;
import static com.belvelor.control.UserSteps.talkScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import com.belvelor.control.speech.continuous.ISpeechContinuous;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The talk screen's options menu (About and Share: ScreensTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * Takes the next started intent from Robolectric's queue without building its activity, unlike
	 * Host.next; each call uses up one intent.
	 */
	private static Intent nextStarted() {
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	/**
	 * Idling the main looper after the click runs the posted work, such as a dismissal or the next
	 * dialog, before anything is asserted.
	 */
	private static void tap(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void helpShowsThePageOfTheLocale() {
		TalkActivity talk = talkScreen();
		WebView page = (WebView) menu(talk, R.id.action_help).findViewById(R.id.helpViewer);
		// In the default English locale the help viewer loads the English page from the assets.
		assertEquals("file:///android_asset/help/help_en.html", shadowOf(page).getLastLoadedUrl());

		RuntimeEnvironment.setQualifiers("de");
		Host.app().resetCommandProcessor();
		// After the switch to "de" and the processor reset, the help page is chosen again and is
		// now the German file.
		page = (WebView) menu(talk, R.id.action_help).findViewById(R.id.helpViewer);
		assertEquals("file:///android_asset/help/help_de.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void feedbackPollLeadsToRatingOrMail() {
		TalkActivity talk = talkScreen();
		menu(talk, R.id.action_feedback);
		AlertDialog poll = ShadowAlertDialog.getLatestAlertDialog();
		tap(poll, R.id.poll1_like);
		AlertDialog like = ShadowAlertDialog.getLatestAlertDialog();
		tap(like, R.id.poll_like_rate);
		Intent rate = nextStarted();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.belvelor.control.music", rate.getDataString());
		// Rating closes both the poll and the follow-up dialog.
		assertFalse(poll.isShowing());
		assertFalse(like.isShowing());

		menu(talk, R.id.action_feedback);
		tap(ShadowAlertDialog.getLatestAlertDialog(), R.id.poll1_dislike);
		AlertDialog dislike = ShadowAlertDialog.getLatestAlertDialog();
		tap(dislike, R.id.poll1_dislike_mail);
		// The mail intent arrives wrapped as EXTRA_INTENT of the started intent; the address is
		// checked as the scheme-specific part of its data URI.
		Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());
		assertFalse(dislike.isShowing());

		menu(talk, R.id.action_feedback);
		AlertDialog noBother = ShadowAlertDialog.getLatestAlertDialog();
		tap(noBother, R.id.poll1_nobother);
		// This branch only dismisses the dialog and starts nothing.
		assertTrue(shadowOf(noBother).hasBeenDismissed());
	}

	@Test
	public void tutorialStepsThroughTheCoachingScreens() {
		TalkActivity talk = talkScreen();
		menu(talk, R.id.action_tutorial);
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first.isShowing());
		tap(first, R.id.button_next);
		Dialog continuous = ShadowDialog.getLatestDialog();
		tap(continuous, R.id.coaching_btn_Cont);
		// The continuous coaching button starts the continuous speech service; "next" then closes
		// both dialogs and returns the service to inactive.
		assertEquals(ISpeechContinuous.SCS_STATE.SCS_STATE_ACTIVE_AND_RUNNING, Host.app().getContinuousService().getCurrentState());
		tap(continuous, R.id.button_next);
		assertFalse(continuous.isShowing());
		assertFalse(first.isShowing());
		assertEquals(ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE, Host.app().getContinuousService().getCurrentState());

		// leaving the continuous step with the back key ends its coaching too
		menu(talk, R.id.action_tutorial);
		tap(ShadowDialog.getLatestDialog(), R.id.button_next);
		continuous = ShadowDialog.getLatestDialog();
		tap(continuous, R.id.coaching_btn_Cont);
		continuous.onBackPressed();
		// Idling lets the back handling finish before the dialog and the service state are
		// checked.
		ShadowLooper.idleMainLooper();
		assertFalse(continuous.isShowing());
		assertEquals(ISpeechContinuous.SCS_STATE.SCS_STATE_INACTIVE, Host.app().getContinuousService().getCurrentState());
	}

	@Test
	public void reportSendsSilentlyAndAsksForADescription() {
		TalkActivity talk = talkScreen();
		menu(talk, R.id.action_report);
		// The report is sent as soon as the entry is chosen, before any description: the toast
		// comes first, then the dialog that asks for one.
		assertEquals(talk.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast());
		AlertDialog description = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) description.findViewById(R.id.field_description)).setText("lamp stays off");
		description.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(description.isShowing());
		// After the report the command processor still answers "help" with a non-null result.
		assertTrue(Host.app().getCommandProcessor().sendCommand("help") != null);
	}

	@Test
	public void ratingWithoutAStoreAppOpensTheWebStoreAndHelpHasEnglishForOtherLocales() {
		TalkActivity talk = talkScreen();
		// With activity checking on and only a browser registered for the web address, the rating
		// tap ends in the web store address asserted below.
		shadowOf(Host.app()).checkActivities(true);
		String web = "https://play.google.com/store/apps/details?id=com.belvelor.control.music";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		menu(talk, R.id.action_feedback);
		tap(ShadowAlertDialog.getLatestAlertDialog(), R.id.poll1_like);
		tap(ShadowAlertDialog.getLatestAlertDialog(), R.id.poll_like_rate);
		assertEquals(web, nextStarted().getDataString());

		RuntimeEnvironment.setQualifiers("fr");
		Host.app().resetCommandProcessor();
		WebView page = (WebView) menu(talk, R.id.action_help).findViewById(R.id.helpViewer);
		// With "fr" the help viewer still loads the English page.
		assertEquals("file:///android_asset/help/help_en.html", shadowOf(page).getLastLoadedUrl());
	}
}
