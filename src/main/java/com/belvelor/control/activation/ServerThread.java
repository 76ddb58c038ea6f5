package com.belvelor.control.activation;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

import com.belvelor.control.TalkActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Local HTTP endpoint of TCPListenService on 127.0.0.1:SERVERPORT. The continuous listening
 * services and WearService send an empty POST there; every request is answered with 200 and
 * opens TalkActivity with speech started.
 * The socket is a channel, so interrupting the thread (TCPListenService.onDestroy) closes it at
 * once and run() ends.
 */
public class ServerThread implements Runnable {
	private static final String TAG = "ServerThread";

	private Service mService;

	public ServerThread(Service service) {
		mService = service;
	}

	@Override
	public void run() {
		ServerSocketChannel serverChannel = null;
		try {
			serverChannel = ServerSocketChannel.open();
			serverChannel.socket().setReuseAddress(true);
			serverChannel.socket().bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), TCPListenService.SERVERPORT));
			Log.d(TAG, "Listening on port " + TCPListenService.SERVERPORT);

			while (!Thread.currentThread().isInterrupted()) {
				SocketChannel channel = serverChannel.accept();
				try {
					answerRequest(channel.socket());
					openTalkActivity();
				} catch (IOException e) {
					// One broken request does not stop the server.
					Log.d(TAG, "Request failed: " + e.getMessage());
				} finally {
					channel.close();
				}
			}
		} catch (IOException e) {
			// ClosedByInterruptException when the service stops, otherwise e.g. the port is taken.
			Log.d(TAG, "Server stopped: " + e);
		} finally {
			if (serverChannel != null) {
				try {
					serverChannel.close();
				} catch (IOException e) {
					Log.d(TAG, "Close failed: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Reads the request line, the headers and a body of Content-Length bytes, then answers 200.
	 */
	private void answerRequest(Socket socket) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		String requestLine = reader.readLine();
		Log.d(TAG, "Request: " + requestLine);

		int contentLength = 0;
		String line;
		while ((line = reader.readLine()) != null && !line.isEmpty()) {
			if (line.toLowerCase().startsWith("content-length:")) {
				contentLength = Integer.parseInt(line.substring("content-length:".length()).trim());
			}
		}
		// ISO-8859-1 maps one byte to one char, so this skips exactly the body.
		for (int i = 0; i < contentLength && reader.read() != -1; i++) {
		}

		OutputStream out = socket.getOutputStream();
		out.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
		out.flush();
	}

	/**
	 * TalkActivity reads "startSpeech" in onCreate, so CLEAR_TOP makes a running instance start
	 * again with this intent.
	 */
	private void openTalkActivity() {
		Intent intent = new Intent(mService, TalkActivity.class);
		// The value is the string "true", not a boolean extra.
		intent.putExtra("startSpeech", "true");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mService.startActivity(intent);
	}
}
