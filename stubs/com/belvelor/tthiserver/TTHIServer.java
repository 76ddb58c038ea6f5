/*
 * Stand-in for the TTHI music server that runs on the user's computer and drives its music
 * players (the app's tthi binding: TTHIActivity, TTHIExecutor, TTHIListPopulator). It speaks the
 * protocol those classes use, over HTTPS on 127.0.0.1 with the self-signed keystore it ships
 * (tthiserver.p12, password "tthiserver"), optionally behind Basic auth (401 without the right
 * credentials):
 *   GET  ?command=list_commands&param=<lang>&token=..  -> <modules><module><name>M</name><items>..
 *   POST/GET ?module=M&command=I&param=<urlencoded>&token=..  -> runs item I of player M
 *   GET  ?module=M&command=I_populate&..  -> b'<entries><entry>..</entry></entries>'
 * Its items and playlists come from library.txt next to this file (or another library file); each
 * player (module) keeps its state (playing/paused, volume, shuffle, playlist and track), which the
 * commands change and the status items answer. Start it from the project folder with
 *   java -cp target/classes com.belvelor.tthiserver.TTHIServer [port [username password]]
 * (port 50009 if none is given, as the app's dialog suggests; 0 = any free port).
 */
package com.belvelor.tthiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TTHIServer implements HttpHandler {

	public static final File HOME = new File("stubs/com/belvelor/tthiserver");
	private static final char[] KEYSTORE_PASSWORD = "tthiserver".toCharArray();

	/** One item of a player, as read from library.txt. */
	static class Item {
		String module, name, type, action;
		List<String> synonyms;
	}

	/** The state of one player (module). */
	public static class Player {
		boolean playing = false;
		boolean shuffle = false;
		int volume = 50;
		String playlist;
		int track = 0;

		public synchronized boolean isPlaying() { return playing; }
		public synchronized boolean isShuffle() { return shuffle; }
		public synchronized int getVolume() { return volume; }
		public synchronized String getPlaylist() { return playlist; }
	}

	private final Map<String, Item> mItems = new LinkedHashMap<String, Item>();
	private final Map<String, List<String>> mPlaylists = new LinkedHashMap<String, List<String>>();
	private final Map<String, Player> mPlayers = new HashMap<String, Player>();
	private final List<String> mRequests = new ArrayList<String>();
	private final String mAuthorization;
	private final HttpsServer mServer;

	/** Listens on 127.0.0.1:port (0 = any free port); username null = no auth. */
	public TTHIServer(int port, String username, String password) throws Exception {
		this(new File(HOME, "library.txt"), port, username, password);
	}

	/** As above, with the items and playlists of another library file. */
	public TTHIServer(File library, int port, String username, String password) throws Exception {
		mAuthorization = username == null ? null
				: "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes("UTF-8"));
		readLibrary(library);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(new File(HOME, "tthiserver.p12"));
		try {
			keyStore.load(in, KEYSTORE_PASSWORD);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.createContext("/", this);
		mServer.start();
	}

	private void readLibrary(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("item ")) {
					String[] parts = line.split(" ", 5);
					Item item = new Item();
					item.module = parts[1].substring(0, parts[1].indexOf('.'));
					item.name = parts[1].substring(parts[1].indexOf('.') + 1);
					item.type = parts[2];
					item.action = parts[3];
					item.synonyms = Arrays.asList(parts[4].split("\\|"));
					mItems.put(parts[1], item);
				} else if (line.startsWith("playlist ")) {
					String[] parts = line.substring("playlist ".length()).split("=", 2);
					mPlaylists.put(parts[0].trim(), Arrays.asList(parts[1].trim().split("\\s*;\\s*")));
				}
			}
		} finally {
			reader.close();
		}
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The state of a player (module); made on first use. */
	public synchronized Player player(String module) {
		Player player = mPlayers.get(module);
		if (player == null) {
			player = new Player();
			player.playlist = mPlaylists.keySet().iterator().next();
			mPlayers.put(module, player);
		}
		return player;
	}

	/** The requests served so far (after their work), as "module.command param" or "list_commands lang". */
	public List<String> requests() {
		synchronized (mRequests) {
			return new ArrayList<String>(mRequests);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		InputStream body = exchange.getRequestBody();
		while (body.read() != -1) {
			// the parameter comes in the query; the body repeats it
		}
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		if (mAuthorization != null && !mAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"TTHI\"");
			status = 401;
			answer = "Unauthorized";
		} else if ("list_commands".equals(query.get("command")) && !query.containsKey("module")) {
			answer = listCommands();
			record("list_commands " + query.get("param"));
		} else {
			String module = query.get("module");
			String command = query.get("command");
			String param = query.containsKey("param") ? query.get("param") : "";
			boolean populate = command != null && command.endsWith("_populate");
			Item item = mItems.get(module + "." + (populate ? command.substring(0, command.length() - "_populate".length()) : command));
			if (item == null) {
				status = 404;
				answer = "Unknown item " + module + "." + command;
			} else if (populate) {
				answer = populate(item);
			} else {
				answer = run(item, param);
				if (answer == null) {
					status = 400;
					answer = "Bad parameter for " + module + "." + command + ": " + param;
				}
			}
			record(module + "." + command + " " + param);
		}
		byte[] bytes = answer.getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private void record(String request) {
		synchronized (mRequests) {
			mRequests.add(request);
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int split = pair.indexOf('=');
				if (split > 0) {
					query.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	/** All items, grouped by module, with one keyword of all their synonyms. */
	private synchronized String listCommands() {
		Map<String, StringBuilder> modules = new LinkedHashMap<String, StringBuilder>();
		for (Item item : mItems.values()) {
			StringBuilder items = modules.get(item.module);
			if (items == null) {
				items = new StringBuilder();
				modules.put(item.module, items);
			}
			items.append("<item><name>").append(escape(item.name)).append("</name><type>").append(item.type)
					.append("</type><keywords><keyword><synonyms>");
			for (String synonym : item.synonyms) {
				items.append("<synonym>").append(escape(synonym)).append("</synonym>");
			}
			items.append("</synonyms></keyword></keywords></item>");
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><modules>");
		for (Map.Entry<String, StringBuilder> module : modules.entrySet()) {
			xml.append("<module><name>").append(escape(module.getKey())).append("</name><items>")
					.append(module.getValue()).append("</items></module>");
		}
		return xml.append("</modules>").toString();
	}

	private String populate(Item item) {
		StringBuilder xml = new StringBuilder("<entries>");
		if (item.action.equals("playlist")) {
			for (String name : mPlaylists.keySet()) {
				xml.append("<entry>").append(escape(name)).append("</entry>");
			}
		}
		return "b'" + xml.append("</entries>").toString() + "'";
	}

	/** Runs an item on its player; answers the player's state, or null for a bad parameter. */
	private String run(Item item, String param) {
		Player player = player(item.module);
		synchronized (player) {
			List<String> tracks = mPlaylists.get(player.playlist);
			if (item.action.equals("play")) {
				player.playing = true;
			} else if (item.action.equals("pause")) {
				player.playing = false;
			} else if (item.action.equals("next")) {
				player.track = (player.track + 1) % tracks.size();
			} else if (item.action.equals("shuffle")) {
				if (!param.equalsIgnoreCase("ON") && !param.equalsIgnoreCase("OFF")) {
					return null;
				}
				player.shuffle = param.equalsIgnoreCase("ON");
			} else if (item.action.equals("volume")) {
				try {
					int volume = Integer.parseInt(param.trim());
					if (volume < 0 || volume > 100) {
						return null;
					}
					player.volume = volume;
				} catch (NumberFormatException e) {
					return null;
				}
			} else if (item.action.equals("playlist")) {
				String found = null;
				for (String name : mPlaylists.keySet()) {
					if (name.equalsIgnoreCase(param.trim())) {
						found = name;
					}
				}
				if (found == null) {
					return null;
				}
				player.playlist = found;
				player.track = 0;
				player.playing = true;
			} else if (item.action.equals("search")) {
				boolean found = false;
				for (Map.Entry<String, List<String>> playlist : mPlaylists.entrySet()) {
					for (int i = 0; !found && i < playlist.getValue().size(); i++) {
						if (playlist.getValue().get(i).toLowerCase().contains(param.trim().toLowerCase())) {
							player.playlist = playlist.getKey();
							player.track = i;
							player.playing = true;
							found = true;
						}
					}
				}
				if (!found) {
					return null;
				}
			}
			return (player.playing ? "Playing " : "Paused: ") + getTrack(player) + " from " + player.playlist
					+ " at volume " + player.volume;
		}
	}

	/** The title of the player's current track. */
	public String getTrack(Player player) {
		synchronized (player) {
			return mPlaylists.get(player.playlist).get(player.track);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 50009;
		TTHIServer server = new TTHIServer(port, args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
		System.out.println("TTHI stand-in listening on https://127.0.0.1:" + server.getPort());
	}
}
