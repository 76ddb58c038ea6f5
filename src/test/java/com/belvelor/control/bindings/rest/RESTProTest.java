/*
 * Tests the rest binding against a local OpenHABServer's REST item URLs. Each test writes a "rest"
 * configuration from XML built by item and command, starts the talk screen, types a command, and
 * reads the item's new state back from the server, or checks the toast or spoken text. The data
 * tokens exercised are username, password and data, written in lower or capitalized case.
 */
package com.belvelor.control.bindings.rest;

import static com.belvelor.control.bindings.BindingHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belvelor.control.Host;
import com.belvelor.control.bindings.BindingHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openhab.server.OpenHABServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * REST items: the item name is the URL (here of the openHAB stand-in's REST API), the item data
 * may hold username, password and a data token.
 */
@RunWith(RobolectricTestRunner.class)
public class RESTProTest {

	private OpenHABServer server;
	private String items;

	@Before
	public void startServer() throws Exception {
		BindingHost.freshProcess();
		server = new OpenHABServer(0, getClass().getResourceAsStream("/openhab/items.txt"));
		// Every item URL is this prefix plus an item name, e.g. port 8080 gives
		// ".../rest/items/Heating".
		items = "http://127.0.0.1:" + server.getPort() + "/rest/items/";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Values go between single quotes without escaping, so none of them may contain a quote, '<'
	 * or '&'.
	 */
	static String item(String id, String url, String data, boolean hasResult) {
		return "<itemControl id='" + id + "' itemName='" + url + "' binding='rest' data='" + data + "' hasResult='" + hasResult + "'/>";
	}

	/**
	 * The id serves as the command name, the item control id and the keyword, so typing the id
	 * alone triggers the command.
	 */
	static String command(String type, String id) {
		return "<" + type + " name='" + id + "' itemControlId='" + id + "' response=''><keyword><text>" + id + "</text></keyword></" + type + ">";
	}

	@Test
	public void postsTheParameterGetsAnAnswerWithBasicAuthAndShowsErrors() throws Exception {
		server.setCredentials("anna", "secret");
		BindingHost.useConfiguration("rest",
				item("heating", items + "Heating", "username:anna password:secret", false)
						+ item("temperature", items + "Temperature_Living/state", "username:anna password:secret", true)
						+ item("door", items + "Door_Front", "username:anna password:wrong", false)
						+ item("kitchen", items + "Kitchen_Switch", "Username:anna Password:secret Data:ON", false),
				command("stringCommand", "heating") + command("command", "temperature") + command("command", "door")
						+ command("command", "kitchen"), "");
		Activity talk = Host.start();

		// "heating" is a stringCommand, so the word after it, 21, is the parameter and becomes the
		// item's new state.
		type(talk, "heating 21");
		assertEquals("21", server.getState("Heating"));
		type(talk, "temperature");
		assertTrue(BindingHost.spoken(), BindingHost.spoken().contains("21.5"));
		// the tokens' names in another case
		type(talk, "kitchen");
		assertEquals("ON", server.getState("Kitchen_Switch"));
		// The door item has the wrong password, so the server's refusal is shown as a toast and
		// the door keeps its state from the items resource.
		type(talk, "door");
		assertTrue(BindingHost.toastShown("Unauthorized"));
		assertEquals("CLOSED", server.getState("Door_Front"));
	}

	@Test
	public void itemDataGivesCredentialsAndADataTokenThatReplacesTheParameter() throws Exception {
		BindingHost.useConfiguration("rest",
				item("heating", items + "Heating", "username:anna password:secret data:ON", false)
						+ item("weather", items + "Weather_Text", "", false),
				command("stringCommand", "heating") + command("command", "weather"), "");
		Activity talk = Host.start();

		type(talk, "heating 21");
		// The item's data token ON is sent instead of the typed parameter 21.
		assertEquals("ON", server.getState("Heating"));
		// without a parameter: GET, which the server answers (a POST without a body it refuses)
		type(talk, "weather");
		// Runs posted work for 100 ms of looper time so an error toast, if any, would be there
		// before the check.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("sunny", server.getState("Weather_Text"));
	}
}
