/*
 * Checks the settings screens through UserSteps. Each test reaches the talk screen, opens settings
 * from its menu, and uses click, choose and type to tap preferences, pick list entries and fill
 * text fields. The results are then read back from the application's context and command
 * processor. Several tests call resetCommandProcessor to show that the stored choices are read
 * again, as at a restart. The TTHI tests run a TTHIServer on a temporary library file and poll it
 * until its itunes player reports the expected playlist.
 */
package com.belvelor.control;

import static com.belvelor.control.UserSteps.choose;
import static com.belvelor.control.UserSteps.click;
import static com.belvelor.control.UserSteps.menu;
import static com.belvelor.control.UserSteps.shown;
import static com.belvelor.control.UserSteps.talkScreen;
import static com.belvelor.control.UserSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.preference.PreferenceFragment;

import com.belvelor.control.bindings.tthi.TTHIActivity;
import com.belvelor.control.commands.Command;
import com.belvelor.control.itemcontrols.IBindingExecutor;
import com.belvelor.control.itemcontrols.ItemControl;
import com.belvelor.control.maintenance.Configuration;
import com.belvelor.control.speech.DialogPromptsManager;
import com.belvelor.control.speech.KeyWord;
import com.belvelor.control.speech.continuous.SpeechContinuousServiceSphinx;
import com.belvelor.tthiserver.TTHIServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screen, opened from the talk screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * menu selects the settings item and returns the activity it started; shown then gives the
	 * preference fragment that activity displays.
	 */
	private static PreferenceFragment settings(Activity talk) {
		return shown(menu(talk, R.id.action_settings));
	}

	@Test
	public void chosenConfigurationIsUsedByTheNextProcessorAndStaysAfterARestart() {
		// Writes a configuration named living so that its "Custom: living" entry appears in the
		// configs list.
		assertTrue(new Configuration(Host.app().getContext(), "living").writeConfigurationToFolder("living"));
		PreferenceFragment settings = settings(talkScreen());
		// choose looks up "Custom: living" among the list's entry values and taps the entry at
		// that index.
		choose(settings, "pref_key_configs", "Custom: living");

		// Choosing a configuration starts the talk screen again.
		assertTrue(Host.next() instanceof TalkActivity);
		assertEquals("living", Host.app().getCommandProcessor().getContext().getConfigurationManager().getCurrentConfiguration().getName());
		// The processor is rebuilt, so a current configuration that is still living shows the
		// choice was stored, not only kept in memory.
		Host.app().resetCommandProcessor();
		assertEquals("living", Host.app().getContext().getConfigurationManager().getCurrentConfiguration().getName());
	}

	@Test
	public void layoutBackgroundShowsOnTheTalkScreenAndNoneShowsNone() {
		TalkActivity talk = talkScreen();
		// The default layout gives the talk screen's main layout a background.
		assertNotNull(talk.findViewById(R.id.main_layout).getBackground());
		PreferenceFragment settings = settings(talk);
		click(settings, "pref_key_layout");
		choose(shown(settings.getActivity()), "pref_key_bg_image", "None");
		// A fresh talk screen reads the stored background choice, and "None" leaves the layout
		// with no background.
		assertNull(talkScreen().findViewById(R.id.main_layout).getBackground());
	}

	@Test
	public void continuousScreenStoresItsChoicesAndTheSensitivityReachesTheContext() {
		PreferenceFragment settings = settings(talkScreen());
		click(settings, "pref_key_settings_continuous");
		PreferenceFragment continuous = shown(settings.getActivity());
		// type fills the field and presses OK, and the context sees the new master command at
		// once.
		type(continuous, "pref_key_master_command", "Jarvis");
		assertEquals("Jarvis", Host.app().getContext().getContinuousCommand());
		choose(continuous, "pref_key_continuous_type", "CLT_OFFLINE");
		assertEquals(IContext.ContinuousListenType.CLT_OFFLINE, Host.app().getContext().getContinuousListenType());
		// With the offline type, the typed master command is disabled and the Sphinx sensitivity
		// enabled.
		assertFalse(continuous.findPreference("pref_key_master_command").isEnabled());
		assertTrue(continuous.findPreference("pref_key_sphinx_sensitivity").isEnabled());
		List<Intent> started = shadowOf(Host.app()).getAllStartedServices();
		// The Sphinx continuous service is the last service started after the type change.
		assertEquals(SpeechContinuousServiceSphinx.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
		// In offline mode the continuous command comes from the Sphinx list preference, not from
		// the typed one.
		choose(continuous, "pref_key_master_command_sphinx", "Hey Emma");
		assertEquals("Hey Emma", Host.app().getContext().getContinuousCommand());
		type(continuous, "pref_key_prompt_start_dialog", "Yes?");
		type(continuous, "pref_key_prompt_dialog_success", "Done it.");
		// Each click toggles a checkbox; the restart below reads repeat-command as false and TTS
		// output as true.
		click(continuous, "pref_key_prompt_dialog_repeat_command");
		click(continuous, "pref_key_sphinx_ttsoutput");
		choose(continuous, "pref_key_sphinx_sensitivity", "8");
		// The list value "8" is read back as the integer 8 through the static context.
		assertEquals(8, Context.getStaticContext().getMasterCommandSensitivity());

		// a restart reads them all back
		Host.app().resetCommandProcessor();
		Context context = (Context) Host.app().getContext();
		DialogPromptsManager prompts = context.getDialogPromptsManager();
		assertEquals(IContext.ContinuousListenType.CLT_OFFLINE, context.getContinuousListenType());
		assertEquals("Hey Emma", context.getContinuousCommand());
		assertEquals(8, context.getMasterCommandSensitivity());
		assertEquals("Yes?", prompts.getDialogStart());
		assertEquals("Done it.", prompts.getSuccessfulCommand(false));
		assertFalse(prompts.getRepeatCommand());
		assertTrue(prompts.getTTSOnOfflineRecognition());
		// Switching back to online makes the context return "Jarvis", typed earlier, so each
		// listen type keeps its own command.
		context.setContinuousListenType(IContext.ContinuousListenType.CLT_ONLINE);
		assertEquals("Jarvis", context.getContinuousCommand());
	}

	@Test
	public void searchTTHIServerOpensTheTTHISetup() {
		click(settings(talkScreen()), "pref_key_search_tthi");
		Activity tthi = Host.next();
		assertTrue(tthi instanceof TTHIActivity);
		// The defaults given to getBooleanExtra are the opposite of the expected values, so these
		// asserts pass only if the extras were set.
		assertTrue(tthi.getIntent().getBooleanExtra(TTHIActivity.EXTRA_AUTO_SAVE, false));
		assertFalse(tthi.getIntent().getBooleanExtra(TTHIActivity.EXTRA_AUTO_LOAD_CONNECTION, true));
	}

	@Test
	public void chosenTTHIPlayerTakesAfterRefreshingTheLists() {
		IContext context = Host.app().getContext();
		// The item controls below run through this tthi binding executor.
		IBindingExecutor tthi = context.getBindingFactory().getBinding("tthi", context).getBindingExecutor(context);
		Configuration living = new Configuration(context, "living");
		// For each player, adds an item control named player.play and a command that answers the
		// keyword "play"; both commands take the same phrase.
		for (String player : new String[] { "itunes", "vlc" }) {
			living.getParsedItemControls().put(player + ".play", new ItemControl(tthi, player + ".play", player + ".play", ""));
			Command play = new Command(context, player, player + ".play", "");
			KeyWord keyWord = new KeyWord();
			keyWord.addSynonym("play");
			play.addKeyWord(keyWord);
			living.getParsedCommands().add(play);
		}
		assertTrue(living.save());
		// The configuration is saved and made current before the talk screen builds its processor.
		context.getConfigurationManager().setCurrentConfiguration("Custom: living");

		PreferenceFragment settings = settings(talkScreen());
		// With the player setting at its default, "play" resolves to the itunes command.
		assertEquals("itunes.play", Host.app().getCommandProcessor().sendCommand("play").getCommand().getItemControlId());
		type(settings, "pref_key_tthi_player", "vlc");
		// Refreshing the lists rebuilds with the new player setting and starts the talk screen
		// again.
		click(settings, "pref_key_refresh_lists");
		assertTrue(Host.next() instanceof TalkActivity);
		assertEquals("vlc.play", Host.app().getCommandProcessor().sendCommand("play").getCommand().getItemControlId());
	}

	@Test
	public void refreshListsAsksTheListsAgain() throws Exception {
		File jazz = library("playlist Jazz Classics = So What");
		// The server is given port 0; the port it actually uses is read back with getPort.
		TTHIServer server = new TTHIServer(jazz, 0, null, null);
		Activity tthi = UserSteps.start();
		// The manual-add item opens the dialog in which the IP and port are typed.
		tthi.onOptionsItemSelected(new RoboMenuItem(R.id.serviceinfo_add_manual));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.field_ip)).setText("127.0.0.1");
		((EditText) dialog.findViewById(R.id.field_port)).setText("" + server.getPort());
		UserSteps.press(DialogInterface.BUTTON_POSITIVE);
		// Waits for the background tasks started by the connection and handles their answers,
		// after which the talk screen has been started.
		com.belvelor.control.bindings.BindingHost.settle();
		TalkActivity talk = (TalkActivity) Host.next();
		Host.app().getCommandProcessor().sendCommand("playlist jazz classics");
		// Polls until the command has switched the itunes player to the playlist.
		waitFor(server, "Jazz Classics");

		// the server gets another playlist: the list known so far does not hold it

		int port = server.getPort();
		server.stop();
		// The new server listens on the same port so that the app's stored connection still
		// reaches it, now with two playlists.
		server = new TTHIServer(library("playlist Jazz Classics = So What\nplaylist Rock Anthems = Thunderstruck"), port, null, null);
		// The app still knows only Jazz Classics, so the unknown phrase gets a prompt offering
		// that one entry.
		assertEquals("1 entries are available. Say a name or its number. jazz classics 1 ",
				Host.app().getCommandProcessor().sendCommand("playlist rock anthems").getPrompt());
		click(settings(talk), "pref_key_refresh_lists");
		assertTrue(Host.next() instanceof TalkActivity);
		Host.app().getCommandProcessor().sendCommand("playlist rock anthems");
		// After the refresh, the new playlist is known and the command reaches the server.
		waitFor(server, "Rock Anthems");
		server.stop();
	}

	private static File library(String playlists) throws Exception {
		File file = File.createTempFile("library", ".txt");
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		// The first line declares the itunes.playlist item control that the playlist commands use,
		// and the given playlist lines follow.
		writer.write("item itunes.playlist listItemControl playlist playlist\n" + playlists + "\n");
		writer.close();
		return file;
	}

	private static void waitFor(TTHIServer server, String playlist) throws InterruptedException {
		// Polls for at most 500 × 10 ms, about 5 s. The assert after the loop reports the last
		// playlist seen if it never matched.
		for (int i = 0; i < 500 && !playlist.equals(server.player("itunes").getPlaylist()); i++) {
			Thread.sleep(10);
		}
		assertEquals(playlist, server.player("itunes").getPlaylist());
	}
}
