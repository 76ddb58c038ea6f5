/*
 * Runs the trial app's Hue binding against a test bridge, from the bridge screen to typed
 * commands, checking lamp values after each command. A shared helper starts the app and starts the
 * speech and lava lamp services around choosing the bridge, then returns the talk screen. Other
 * helpers reach the group editor through the settings and delete groups in it. The tests cover
 * brightness, colour and scene commands in English and German, the clamping of percentages and
 * dimming, and the paid lava lamp. They also cover the scene and dimming-step settings, and group
 * editing, including after the screen is recreated.
 */
package com.belvelor.control.bindings.hue;

import static com.belvelor.control.bindings.BindingHost.lamp;
import static com.belvelor.control.bindings.BindingHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.Paid;
import com.belvelor.control.Host;
import com.belvelor.control.R;
import com.belvelor.control.TalkActivity;
import com.belvelor.control.billing.BillingService;
import com.belvelor.control.bindings.BindingHost;
import com.belvelor.control.speech.continuous.SpeechContinuousService;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.quickstart.PHHomeActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The Hue binding in the trial flavor, where it is the only binding and always active.
 */
@RunWith(RobolectricTestRunner.class)
public class HueTrialTest {

	@Before
	public void freshProcess() {
		BindingHost.freshProcess();
	}

	/** From the start: the bridge screen, choosing the bridge, the talk screen. */
	static Activity startAndConnect() {
		Activity home = Host.start();
		assertTrue(String.valueOf(home), home instanceof PHHomeActivity);
		BindingHost.startServices(SpeechContinuousService.class);
		Activity talk = BindingHost.chooseBridge(home);
		assertTrue(String.valueOf(talk), talk instanceof TalkActivity);
		BindingHost.startServices(HUELavaLampService.class);
		return talk;
	}

	@Test
	public void startConnectsTheBridgeAndTypedCommandsChangeTheLights() {
		Activity talk = startAndConnect();

		// Lamps 1 and 2 answer to the living room, lamp 3 to the kitchen, and "all lights" covers
		// ids 1 to 4.
		type(talk, "living room off");
		assertFalse(lamp("1").isOn());
		assertFalse(lamp("2").isOn());
		type(talk, "kitchen on");
		assertTrue(lamp("3").isOn());
		type(talk, "living room red");
		// A colour command switches the lamps back on as well as setting their hue.
		assertTrue(lamp("1").isOn());
		assertEquals(65280, (int) lamp("2").getHue());
		type(talk, "living room 50 percent");
		// 50 percent of the top brightness of 254 is 127.
		assertEquals(127, (int) lamp("1").getBrightness());
		type(talk, "living room brighter");
		// A brighter step adds 51, a fifth of 254 rounded, giving 178, and a darker step takes it
		// back to 127.
		assertEquals(178, (int) lamp("2").getBrightness());
		type(talk, "living room darker");
		assertEquals(127, (int) lamp("2").getBrightness());
		type(talk, "scene relax");
		assertEquals(7688, (int) lamp("1").getHue());
		assertEquals(144, (int) lamp("1").getBrightness());
		type(talk, "all lights off");
		for (String id : Arrays.asList("1", "2", "3", "4")) {
			assertFalse(id, lamp(id).isOn());
		}
		type(talk, "all lights on");
		for (String id : Arrays.asList("1", "2", "3", "4")) {
			assertTrue(id, lamp(id).isOn());
		}
	}

	@Test
	@Config(qualifiers = "de")
	public void germanPercentAndColourWords() {
		Activity talk = startAndConnect();
		// Under the de locale, the German word Prozent is understood while the room name stays
		// English. grün sets full saturation of 254 along with the hue.
		type(talk, "Living room 50 Prozent");
		assertEquals(127, (int) lamp("1").getBrightness());
		type(talk, "kitchen grün");
		assertEquals(25600, (int) lamp("3").getHue());
		assertEquals(254, (int) lamp("3").getSaturation());
	}

	@Test
	public void percentIsClampedToTwentyToHundredAndDimmingStaysWithinRange() {
		Activity talk = startAndConnect();
		// 10 percent is raised to the 20 percent floor: 254 × 0.2 = 50.8, set as 50. A darker step
		// from there stops at 20.
		type(talk, "living room 10 percent");
		assertEquals(50, (int) lamp("1").getBrightness());
		type(talk, "living room darker");
		assertEquals(20, (int) lamp("1").getBrightness());
		// 150 percent is capped at the top value of 254, and a brighter step stays there.
		type(talk, "living room 150 percent");
		assertEquals(254, (int) lamp("1").getBrightness());
		type(talk, "living room brighter");
		assertEquals(254, (int) lamp("1").getBrightness());
		// 30 percent gives 76 from 76.2. The colour change that follows keeps that brightness.
		type(talk, "kitchen 30%");
		assertEquals(76, (int) lamp("3").getBrightness());
		type(talk, "kitchen blue");
		assertEquals(47104, (int) lamp("3").getHue());
		assertEquals(254, (int) lamp("3").getSaturation());
		assertEquals(76, (int) lamp("3").getBrightness());
	}

	@Test
	public void lavaLampIsRefusedUntilItIsPaid() throws InterruptedException {
		Activity talk = startAndConnect();
		type(talk, "lava lamp on");
		// Without the purchase, the command leaves lamp 4 off.
		assertFalse(lamp("4").isOn());

		Paid.set(BillingService.INAPP_FEATURE_LAVA_LAMP);
		// the store connection again (Robolectric's own binding answer has replaced it), which refreshes
		Host.connectBilling();
		type(talk, "lava lamp on");
		// The lamp comes on asynchronously, so the test polls up to 250 times at 20 ms, about five
		// seconds.
		for (int i = 0; i < 250 && !lamp("4").isOn(); i++) {
			Thread.sleep(20);
		}
		assertTrue(lamp("4").isOn());
		int hue = lamp("4").getHue();
		// The hue is accepted anywhere in a band rather than at one exact value.
		assertTrue(String.valueOf(hue), hue >= 6000 && hue <= 16000);
		type(talk, "lava lamp off");
	}

	@Test
	public void hueSettingsFilterTheScenesAndBoundTheDimmingStep() {
		Activity talk = startAndConnect();
		// The settings open from the talk screen's menu, and the Hue page opens from there.
		shadowOf(talk).clickMenuItem(R.id.action_settings);
		Activity settings = Host.next();
		BindingHost.clickPreference(settings, "pref_key_settings_hue");

		BindingHost.clickPreference(settings, "pref_key_hue_scenes");
		AlertDialog scenes = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView sceneList = scenes.getListView();
		assertEquals("Nightlight", sceneList.getAdapter().getItem(0).toString());
		// Clicking the third entry and confirming leaves only Relax in the stored scene set.
		shadowOf(sceneList).performItemClick(2);
		scenes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the dialog's click handling finish before the preference is
		// read.
		ShadowLooper.idleMainLooper();
		assertEquals(new HashSet<String>(Arrays.asList("Relax")), PreferenceManager.getDefaultSharedPreferences(settings)
				.getStringSet("pref_key_hue_scenes", null));

		// Each value goes through the dimming dialog in turn. 2, 41 and the non-number are refused
		// with the error toast and the stored step stays "20", while 40 is kept.
		for (String step : Arrays.asList("2", "41", "many", "40")) {
			BindingHost.clickPreference(settings, "pref_key_dimming");
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			((TextView) dialog.findViewById(android.R.id.edit)).setText(step);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			String stored = PreferenceManager.getDefaultSharedPreferences(settings).getString("pref_key_dimming", null);
			assertEquals(step, step.equals("40") ? "40" : "20", stored);
			if (!step.equals("40")) {
				assertEquals(settings.getString(R.string.settings_hue_dim_error), ShadowToast.getTextOfLatestToast());
			}
		}

		settings.finish();
		shadowOf(talk).clickMenuItem(R.id.action_settings);
		settings = Host.next();
		// Refreshing the lists returns to the talk screen with the scene filter and the new step
		// in effect.
		BindingHost.clickPreference(settings, "pref_key_refresh_lists");
		talk = Host.next();
		type(talk, "scene nightlight");
		// Nightlight is no longer among the chosen scenes, so lamp 4 stays off.
		assertFalse(lamp("4").isOn());
		type(talk, "scene relax");
		assertEquals(7688, (int) lamp("1").getHue());
		type(talk, "living room darker");
		// With a step of 40, a darker step subtracts 40 percent of 254, which is 101.6 rounded to
		// 102, from the relax brightness of 144.
		assertEquals(144 - 102, (int) lamp("1").getBrightness());
	}

	/** Opens the Hue group editor from the talk screen's settings. */
	static Activity openGroupEditor(Activity talk) {
		shadowOf(talk).clickMenuItem(R.id.action_settings);
		Activity settings = Host.next();
		BindingHost.clickPreference(settings, "pref_key_settings_hue");
		BindingHost.clickPreference(settings, "pref_key_hue_groups");
		return Host.next();
	}

	/** Long-presses the entry at this position of the group list and chooses Delete. */
	static void deleteGroup(Activity editor, int position) {
		ListView groups = (ListView) editor.findViewById(android.R.id.list);
		groups.getChildAt(position).performLongClick();
		// Idling after each click lets the dialog appear and the deletion finish before the caller
		// reads the list.
		ShadowLooper.idleMainLooper();
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(menu.getListView()).performItemClick(0);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void groupEditorDeletesAGroupAndCreatesOneFromChosenLights() {
		Activity talk = startAndConnect();
		Activity editor = openGroupEditor(talk);
		ListView groups = (ListView) editor.findViewById(android.R.id.list);
		// The living room is entry 0 and the kitchen is entry 1 of the editor's list.
		assertEquals("Kitchen", groups.getAdapter().getItem(1));
		deleteGroup(editor, 1);
		assertEquals(1, groups.getAdapter().getCount());
		// Only group id "1" remains in the bridge's resource cache.
		assertEquals(Arrays.asList("1"), new ArrayList<String>(PHHueSDK.create().getSelectedBridge().getResourceCache().getGroups().keySet()));

		shadowOf(editor).clickMenuItem(R.id.add);
		ShadowLooper.idleMainLooper();
		((TextView) editor.findViewById(R.id.field_hue_group_name)).setText("Hallway");
		ListView lights = (ListView) editor.findViewById(R.id.hue_group_edit_lights_list);
		// Child 3 of the lights list is the fourth light, id 4, so the new group holds only that
		// light.
		lights.getChildAt(3).findViewById(R.id.light_activated).performClick();
		editor.findViewById(R.id.hue_group_edit_ok).performClick();
		List<String> names = new ArrayList<String>();
		for (PHGroup group : PHHueSDK.create().getSelectedBridge().getResourceCache().getAllGroups()) {
			names.add(group.getName() + group.getLightIdentifiers());
		}
		assertEquals(Arrays.asList("Living room[1, 2]", "Hallway[4]"), names);

		// Confirming the editor returns to the talk screen, where the new group's name is
		// understood.
		talk = Host.next();
		type(talk, "hallway on");
		assertTrue(lamp("4").isOn());
	}

	@Test
	public void groupEditorRenamesAGroupAndChangesItsLights() {
		Activity editor = openGroupEditor(startAndConnect());
		shadowOf((ListView) editor.findViewById(android.R.id.list)).performItemClick(0);
		ShadowLooper.idleMainLooper();
		((TextView) editor.findViewById(R.id.field_hue_group_name)).setText("Lounge");
		ListView lights = (ListView) editor.findViewById(R.id.hue_group_edit_lights_list);
		// Child 1, light 2, is unchecked, which leaves the group with light 1.
		lights.getChildAt(1).findViewById(R.id.light_activated).performClick();
		editor.findViewById(R.id.hue_group_edit_ok).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Lounge", ((ListView) editor.findViewById(android.R.id.list)).getAdapter().getItem(0));
		PHGroup lounge = PHHueSDK.create().getSelectedBridge().getResourceCache().getGroups().get("1");
		assertEquals("Lounge[1]", lounge.getName() + lounge.getLightIdentifiers());

		shadowOf(editor).clickMenuItem(android.R.id.home);
		type(Host.next(), "lounge off");
		assertFalse(lamp("1").isOn());
		// Lamp 2 is no longer in the group, so it stays on.
		assertTrue(lamp("2").isOn());
	}

	@Test
	public void groupEditGoesOnAfterTheScreenTurns() throws ReflectiveOperationException {
		Activity editor = openGroupEditor(startAndConnect());
		shadowOf((ListView) editor.findViewById(android.R.id.list)).performItemClick(0);
		ShadowLooper.idleMainLooper();
		// Robolectric's ShadowActivity keeps its controller in a private field. Reading it allows
		// recreate(), as when the screen turns.
		Field controller = ShadowActivity.class.getDeclaredField("controller");
		controller.setAccessible(true);
		editor = ((ActivityController<?>) controller.get(shadowOf(editor))).recreate().get();
		((TextView) editor.findViewById(R.id.field_hue_group_name)).setText("Lounge");
		// The edit begun before the recreation carries on, so saving renames group "1".
		editor.findViewById(R.id.hue_group_edit_ok).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Lounge", PHHueSDK.create().getSelectedBridge().getResourceCache().getGroups().get("1").getName());
	}

	@Test
	public void noGroupsNoteShowsWhenTheBridgeHasNoGroups() {
		Activity talk = startAndConnect();
		// While groups exist, the note is hidden.
		assertEquals(TextView.INVISIBLE, talk.findViewById(R.id.note_field).getVisibility());
		Activity editor = openGroupEditor(talk);
		// Position 1 is deleted first, so that position 0 still names the remaining group.
		deleteGroup(editor, 1);
		deleteGroup(editor, 0);
		shadowOf(editor).clickMenuItem(android.R.id.home);
		talk = Host.next();
		TextView note = (TextView) talk.findViewById(R.id.note_field);
		assertEquals(TextView.VISIBLE, note.getVisibility());
		assertEquals(talk.getString(R.string.note_hue_no_groups), note.getText().toString());
	}
}
