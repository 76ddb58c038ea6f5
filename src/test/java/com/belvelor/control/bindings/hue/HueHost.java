package com.belvelor.control.bindings.hue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.android.vending.billing.Paid;
import com.belvelor.control.R;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part for the Hue tests. Each test is a new start of the app, which on a device is a
 * new process: the SDK stand-in (with its bridge) and the app's singletons begin afresh, as
 * Robolectric does not renew them between tests. Also: the bridge's lamps, typing a command on
 * the talk screen, and creating the services the app started (Robolectric does not).
 */
public class HueHost {

	public static void freshProcess() {
		if (HUELavaLampService.mServiceInstance != null) {
			HUELavaLampService.mServiceInstance.stopLavaLamp();
		}
		HUELavaLampService.mServiceInstance = null;
		setStatic(PHHueSDK.class, "sInstance");
		setStatic(HUEManager.class, "fInstance");
		Paid.clear();
	}

	private static void setStatic(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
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
