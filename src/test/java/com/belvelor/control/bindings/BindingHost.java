package com.belvelor.control.bindings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.android.vending.billing.Paid;
import com.belvelor.control.R;
import com.belvelor.control.bindings.hue.HUELavaLampService;
import com.belvelor.control.bindings.hue.HUEManager;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part for the binding tests. Each test is a new start of the app, which on a device
 * is a new process: the Hue SDK stand-in (with its bridge), the app's Hue singletons and the paid
 * items begin afresh, as Robolectric does not renew statics between tests. Also: the bridge's
 * lamps, typing a command on the talk screen, clicking a preference, a configuration saved
 * earlier, and creating the services the app started (Robolectric does not).
 */
public class BindingHost {

	public static void freshProcess() {
		HUELavaLampService lava = (HUELavaLampService) getStatic(HUELavaLampService.class, "mServiceInstance");
		if (lava != null) {
			lava.stopLavaLamp();
		}
		clearStatic(HUELavaLampService.class, "mServiceInstance");
		clearStatic(PHHueSDK.class, "sInstance");
		clearStatic(HUEManager.class, "fInstance");
		Paid.clear();
	}

	private static Object getStatic(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void clearStatic(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A configuration saved earlier (the files the configuration editor writes) and chosen as the
	 * active one, as at a start after that choice.
	 */
	public static void useConfiguration(String name, String itemControls, String commands, String properties) throws IOException {
		File folder = new File(RuntimeEnvironment.getApplication().getDir("configurations", android.content.Context.MODE_PRIVATE), name);
		folder.mkdirs();
		write(new File(folder, "itemcontrols.xml"), "<itemControls>" + itemControls + "</itemControls>");
		write(new File(folder, "commands_en.xml"), "<commands>" + commands + "</commands>");
		write(new File(folder, "configuration.properties"), properties);
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_key_configs", "Custom: " + name).commit();
		com.belvelor.control.Host.app().resetCommandProcessor();
	}

	private static void write(File file, String text) throws IOException {
		FileOutputStream output = new FileOutputStream(file);
		output.write(text.getBytes("UTF-8"));
		output.close();
	}

	/**
	 * Handles what the main looper has queued, waits until the background calls that started
	 * (AsyncTasks, which run one after another) have ended, then handles their answers.
	 */
	public static void settle() throws InterruptedException {
		ShadowLooper.idleMainLooper();
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(20, java.util.concurrent.TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
	}

	/** What the app said last. */
	public static String spoken() {
		return shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	/** Idles the main looper until a toast with this text was shown (at most about 5 s). */
	public static boolean toastShown(String text) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			if (org.robolectric.shadows.ShadowToast.showedToast(text)) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** The state of the bridge's lamp with this identifier. */
	public static PHLightState lamp(String id) {
		for (PHLight light : PHHueSDK.create().getSelectedBridge().getResourceCache().getAllLights()) {
			if (light.getIdentifier().equals(id)) {
				return light.getLastKnownLightState();
			}
		}
		throw new AssertionError("no lamp " + id);
	}

	/** Chooses the first bridge on the bridge screen and returns the screen the app goes on to. */
	public static Activity chooseBridge(Activity home) {
		ListView list = findList(home.getWindow().getDecorView());
		shadowOf(list).performItemClick(0);
		return com.belvelor.control.Host.next();
	}

	private static ListView findList(android.view.View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ListView list = findList(group.getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	/** Types the text on the talk screen and sends it. */
	public static void type(Activity talk, String text) {
		((EditText) talk.findViewById(R.id.edit_text_out)).setText(text);
		talk.findViewById(R.id.button_send).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the preference with this key in the preference screen the settings activity shows. */
	public static void clickPreference(Activity settings, String key) {
		ShadowLooper.idleMainLooper();
		android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment)
				settings.getFragmentManager().findFragmentById(android.R.id.content);
		android.preference.PreferenceScreen screen = fragment.getPreferenceScreen();
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			Object item = screen.getRootAdapter().getItem(i);
			if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
				shadowOf(list).performItemClick(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no preference " + key + " in " + fragment + " " + settings.isFinishing());
	}

	/** Creates the services of these types that the app asked to start. */
	public static void startServices(Class<?>... types) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			for (Class<?> type : types) {
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
					Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
				}
			}
		}
	}
}
