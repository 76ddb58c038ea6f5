/*
 * Stand-in for an openHAB 1.x server (a host in the home network), for its REST API as the app
 * uses it: GET /rest/items/ lists the items as XML (type, name, state, link), GET
 * /rest/items/<name> one item, GET /rest/items/<name>/state its state as text, POST
 * /rest/items/<name> with a text/plain body sends a command, which becomes the item's state.
 * The items are kept in memory, read from a data file with one "<Type> <Name> <State>" line each
 * ("#" starts a comment). With credentials set, every request needs Basic auth (else 401).
 * It listens on 127.0.0.1, on the port given (0: any free port).
 */
package org.openhab.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class OpenHABServer {

	private static final String ITEMS = "/rest/items/";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Item name to {type, state}, in the order of the data file. */
	private final Map<String, String[]> mItems = new LinkedHashMap<String, String[]>();
	private final HttpServer mServer;
	private String mAuthorization = null;

	public OpenHABServer(int port, InputStream items) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(items, UTF8));
		String line;
		while ((line = reader.readLine()) != null) {
			String[] parts = line.trim().split("\\s+", 3);
			if (parts.length == 3 && !parts[0].startsWith("#")) {
				mItems.put(parts[1], new String[] {parts[0], parts[2]});
			}
		}
		reader.close();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		mServer.createContext("/rest/items", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** From now on requests need these Basic auth credentials. */
	public synchronized void setCredentials(String username, String password) {
		mAuthorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(UTF8));
	}

	public synchronized String getState(String name) {
		String[] item = mItems.get(name);
		return item == null ? null : item[1];
	}

	public void stop() {
		mServer.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		synchronized (this) {
			if (mAuthorization != null && !mAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"openHAB\"");
				send(exchange, 401, "");
				return;
			}
		}
		String path = exchange.getRequestURI().getPath();
		String name = path.startsWith(ITEMS) ? path.substring(ITEMS.length()) : "";
		boolean stateRequest = name.endsWith("/state");
		if (stateRequest) {
			name = name.substring(0, name.length() - "/state".length());
		}
		String method = exchange.getRequestMethod();
		synchronized (this) {
			String[] item = mItems.get(name);
			if (method.equals("GET") && name.isEmpty()) {
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><items>");
				for (String itemName : mItems.keySet()) {
					xml.append(itemXml(exchange, itemName));
				}
				send(exchange, 200, xml.append("</items>").toString());
			} else if (item == null) {
				send(exchange, 404, "");
			} else if (method.equals("GET")) {
				send(exchange, 200, stateRequest ? item[1] : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + itemXml(exchange, name));
			} else if (method.equals("POST") && !stateRequest) {
				String command = read(exchange.getRequestBody()).trim();
				if (command.isEmpty()) {
					send(exchange, 400, "");
				} else {
					item[1] = command;
					send(exchange, 201, "");
				}
			} else {
				send(exchange, 405, "");
			}
		}
	}

	private String itemXml(HttpExchange exchange, String name) {
		String[] item = mItems.get(name);
		return "<item><type>" + item[0] + "</type><name>" + name + "</name><state>" + item[1] + "</state><link>http://"
				+ exchange.getLocalAddress().getAddress().getHostAddress() + ":" + getPort() + ITEMS + name + "</link></item>";
	}

	private static String read(InputStream input) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while ((count = input.read(buffer)) > 0) {
			bytes.write(buffer, 0, count);
		}
		return new String(bytes.toByteArray(), UTF8);
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF8);
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/xml" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream output = exchange.getResponseBody();
			output.write(bytes);
			output.close();
		}
	}
}
