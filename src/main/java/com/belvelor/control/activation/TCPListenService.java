/*
 * A started service that runs a single ServerThread, built with this service, on a background
 * thread. Because onStartCommand returns START_STICKY, the system restarts it after it is killed.
 * Binding is not supported, since onBind returns null.
 */
package com.belvelor.control.activation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class TCPListenService extends Service {
	public static final int SERVERPORT = 4250;
	private Thread serverThread = null;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {// Starts the TCP server thread once
		Log.d(this.getClass().getSimpleName(), "TCP Service onCreate");
		if (this.serverThread == null)
		{
			this.serverThread = new Thread(new ServerThread(this));
			this.serverThread.start();
		}
	}
	
	@Override
    public void onDestroy() {
		// interrupt only signals the thread, which stops only if ServerThread responds to the
		// interrupt.
		this.serverThread.interrupt();
		this.serverThread = null;
    }
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(this.getClass().getSimpleName(), "Starting service");
		return START_STICKY;
	}	
}
