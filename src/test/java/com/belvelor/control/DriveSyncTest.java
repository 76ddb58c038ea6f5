package com.belvelor.control;

import static com.belvelor.control.UserSteps.click;
import static com.belvelor.control.UserSteps.menu;
import static com.belvelor.control.UserSteps.shown;
import static com.belvelor.control.UserSteps.talkScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belvelor.control.maintenance.Configuration;
import com.belvelor.control.maintenance.googledrive.SynchronizeGoogleDriveActivity;
import com.google.android.gms.auth.TokenServiceStandIn;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.drive.server.DriveServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Google Drive sync, started from the settings, against the Drive stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {

	private static final String ACCOUNT = "user@example.com";
	/** One per run. */
	private static File storage;
	private static DriveServer server;
	/** The app whose token service is bound. */
	private static Object tokenServiceApp;

	/**
	 * The host's part: a device with Play services and the Play store (signed with Google's
	 * certificate, which the served library knows), a Google account with its token service, and the
	 * app's Drive address setting pointing at the stand-in server.
	 */
	private static void googleDevice(String account) throws Exception {
		drive();
		Field known = Class.forName("com.google.android.gms.common.zzd$zzd").getDeclaredField("zzafK");
		known.setAccessible(true);
		Method bytes = Class.forName("com.google.android.gms.common.zzd$zza").getDeclaredMethod("getBytes");
		bytes.setAccessible(true);
		Signature google = new Signature((byte[]) bytes.invoke(((Object[]) known.get(null))[0]));
		for (String name : new String[] { GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE, "com.android.vending" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
			info.signatures = new Signature[] { google };
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = name;
			info.applicationInfo.enabled = true;
			shadowOf(Host.app().getPackageManager()).installPackage(info);
		}
		// Play services' connections, which the served library keeps in a static from one test to
		// the next: each start of the device begins without them
		Field connections = Class.forName("com.google.android.gms.common.internal.zzl").getDeclaredField("zzalY");
		connections.setAccessible(true);
		connections.set(null, null);
		// the token service, bound once for each start: for an account it gives the same token again
		if (tokenServiceApp != Host.app()) {
			tokenServiceApp = Host.app();
			shadowOf(Host.app()).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(TokenServiceStandIn.COMPONENT),
					TokenServiceStandIn.COMPONENT, new TokenServiceStandIn(Host.app()));
		}
		shadowOf(AccountManager.get(Host.app())).addAccount(new Account(account, "com.google"));
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
				.putString("pref_key_drive_root_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
	}

	/** The Drive stand-in and its storage folder. */
	private static File drive() throws Exception {
		if (server == null) {
			storage = Files.createTempDirectory("drive").toFile();
			server = new DriveServer(storage, 0);
		}
		return storage;
	}

	/**
	 * Opens the settings' sync entry from the talk screen, picks the account and waits for the sync
	 * to end; returns the lines it showed.
	 */
	private static String sync(TalkActivity talk, String key, String account) throws Exception {
		// Play services come after the talk screen: with them its ads library binds to their other
		// services, which Robolectric answers with no binder.
		googleDevice(account);
		PreferenceFragment settings = shown(menu(talk, R.id.action_settings));
		click(settings, key);
		SynchronizeGoogleDriveActivity sync = (SynchronizeGoogleDriveActivity) Host.next();
		// Play services' account chooser: the user picks the Google account
		Intent chooser = shadowOf(sync).getNextStartedActivityForResult().intent;
		shadowOf(sync).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
		String lines = "";
		for (int i = 0; i < 1000 && !lines.endsWith("Synchronization done.;"); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
			ListView list = (ListView) sync.findViewById(R.id.listViewResults);
			lines = "";
			ListAdapter adapter = list == null ? null : list.getAdapter();
			for (int j = 0; adapter != null && j < adapter.getCount(); j++) {
				lines += adapter.getItem(j) + ";";
			}
		}
		return lines;
	}

	private static String names(File folder) {
		String[] names = folder.list();
		Arrays.sort(names);
		return Arrays.toString(names);
	}

	@Test
	public void uploadPutsDefaultAndEachCustomConfigurationIntoTheDrive() throws Exception {
		// a custom configuration, made as the configuration editor makes one: a copy of default
		Configuration living = new Configuration(Host.app().getContext(), "living");
		living.loadConfigurationFromFolder("default", false);
		assertTrue(living.writeConfigurationToFolder("living"));
		assertTrue(sync(talkScreen(), "pref_key_sync_upload", ACCOUNT).endsWith("Synced folder default.;Synced folder living.;Synchronization done.;"));

		File folder = new File(storage, "Talk2HUEConfig");
		String all = "[commands_de.xml, commands_en.xml, commands_fr.xml, configuration.properties, itemcontrols.xml]";
		assertEquals(all, names(new File(folder, "default")));
		assertEquals(all, names(new File(folder, "living")));
		File local = new File(Host.app().getDir("configurations", android.content.Context.MODE_PRIVATE), "living/itemcontrols.xml");
		assertTrue(Arrays.equals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(folder, "living/itemcontrols.xml").toPath())));
	}

	@Test
	public void aLaterSyncUsesTheAccountPickedThen() throws Exception {
		TalkActivity talk = talkScreen();
		assertTrue(sync(talk, "pref_key_sync_upload", ACCOUNT).endsWith("Synchronization done.;"));
		String first = server.getAuthorization();
		// another Google account on the device, which the next sync picks: its own token
		assertTrue(sync(talk, "pref_key_sync_upload", "other@example.com").endsWith("Synchronization done.;"));
		assertFalse(first.equals(server.getAuthorization()));
	}

	@Test
	public void downloadBringsTheDrivesCustomConfigurationsBackAndTheSettingsListThem() throws Exception {
		// the Drive holds a configuration saved from another device
		File office = new File(drive(), "Talk2HUEConfig/office");
		office.mkdirs();
		Files.write(new File(office, "itemcontrols.xml").toPath(), "<itemControls/>".getBytes("UTF-8"));
		Files.write(new File(office, "commands_en.xml").toPath(), "<commands/>".getBytes("UTF-8"));
		// and one with a single file, which is not a configuration: it is not copied
		File single = new File(drive(), "Talk2HUEConfig/single");
		single.mkdirs();
		Files.write(new File(single, "itemcontrols.xml").toPath(), "<itemControls/>".getBytes("UTF-8"));
		TalkActivity talk = talkScreen();
		String lines = sync(talk, "pref_key_sync_download", ACCOUNT);
		assertTrue(lines, lines.contains("Found Folder: office;Folder office: Ok;") && lines.contains("Folder single: Fail.;"));
		assertFalse(lines.contains("Found Folder: default"));
		String[] copied = new File(Host.app().getDir("configurations", android.content.Context.MODE_PRIVATE), "single").list();
		assertTrue(copied == null || copied.length == 0);

		File local = new File(Host.app().getDir("configurations", android.content.Context.MODE_PRIVATE), "office");
		assertEquals("[commands_en.xml, itemcontrols.xml]", names(local));
		assertEquals("<commands/>", new String(Files.readAllBytes(new File(local, "commands_en.xml").toPath()), "UTF-8"));
		ListPreference configs = (ListPreference) shown(menu(talk, R.id.action_settings)).findPreference("pref_key_configs");
		assertTrue(Arrays.asList(configs.getEntries()).contains("Custom: office"));
	}
}
