/*
 * Runs the app from MainActivity through at most ten screens under Robolectric, following each
 * activity a screen starts. Each screen is built with setup, and the main looper is idled. It then
 * prints the window's visible texts and list entries, any dialog still showing and the latest
 * toast, and saves a PNG of the window. The loop ends when a screen starts no further activity.
 */
package com.belvelor.control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command's launcher (README): Robolectric is the app's host here. Robolectric creates
 * the Application as Android would; this does the rest of the host's part (Host): it connects the
 * billing stand-in, starts MainActivity, follows each activity a screen starts, prints what each
 * screen shows and saves a picture of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Host.connectBilling();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// The limit of ten keeps screens that start each other from looping without end.
		for (int screen = 1; intent != null && screen <= 10; screen++) {
			// The next screen's class is taken from the component name in the started intent.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			ShadowLooper.idleMainLooper();
			System.out.println("== Screen " + screen + ": " + type.getName());
			print(activity.getWindow().getDecorView(), "  ");
			Dialog dialog = ShadowDialog.getLatestDialog();
			// getLatestDialog can return a dialog that has already been dismissed, so only a
			// showing one is printed.
			if (dialog != null && dialog.isShowing()) {
				System.out.println("  Dialog:");
				print(dialog.getWindow().getDecorView(), "    ");
			}
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("  Toast: " + ShadowToast.getTextOfLatestToast());
			}
			save(activity.getWindow().getDecorView(), screen + "-" + type.getSimpleName());
			// Takes the next start request, or null to end the loop.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
	}

	private static void print(View view, String indent) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		// Lists print their adapter items' toString values rather than their child views, so rows
		// that are not laid out still appear.
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				System.out.println(indent + "- " + adapter.getItem(i));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	private static void save(View view, String name) throws Exception {
		// A view that has not been laid out has a zero size, and createBitmap rejects zero
		// dimensions, so no picture is saved.
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Under the NATIVE graphics mode, draw renders real pixels into the bitmap.
		view.draw(new Canvas(bitmap));
		File dir = new File(System.getProperty("user.dir"), "target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  (picture: target/screens/" + name + ".png)");
	}
}
