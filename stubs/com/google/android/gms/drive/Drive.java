// Stand-in for the Google Play services Drive Android API entry point
// (com.google.android.gms.drive.Drive): API and the scopes for GoogleApiClient.Builder (served
// play-services-base 8.4.0), and DriveApi, which answers from a local folder store (DriveStore,
// under the app's files dir "drive-standin") instead of the Drive service.
package com.google.android.gms.drive;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class Drive {

	private static final Api.zzc<LocalClient> CLIENT_KEY = new Api.zzc<LocalClient>();

	/**
	 * The API for GoogleApiClient.Builder.addApi. Its client needs no Play services binding and no
	 * sign-in: the store is local, so connecting succeeds at once (reported on the client's looper).
	 */
	public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("Drive.API",
			new Api.zza<LocalClient, Api.ApiOptions.NoOptions>() {
				@Override
				public LocalClient zza(Context context, Looper looper, zzf settings, Api.ApiOptions.NoOptions options,
						GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
					return new LocalClient(looper, callbacks);
				}
			}, CLIENT_KEY);

	public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

	public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

	public static final DriveApi DriveApi = new DriveApi();

	private Drive() {
	}

	/**
	 * The connection GoogleApiClient keeps for this API.
	 */
	private static final class LocalClient implements Api.zzb {

		private final Looper looper;
		private final GoogleApiClient.ConnectionCallbacks callbacks;
		private volatile boolean connected = false;

		LocalClient(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
			this.looper = looper;
			this.callbacks = callbacks;
		}

		// connect
		@Override
		public void zza(final GoogleApiClient.zza callback) {
			connected = true;
			new Handler(looper).post(new Runnable() {
				@Override
				public void run() {
					callback.zza(new ConnectionResult(ConnectionResult.SUCCESS));
				}
			});
		}

		@Override
		public void disconnect() {
			connected = false;
		}

		@Override
		public boolean isConnected() {
			return connected;
		}

		// getting the remote service (with a resolved account): the local store is at hand, so it
		// reports connected at once, as a bound service does
		@Override
		public void zza(zzp accountAccessor, Set<Scope> scopes) {
			new Handler(looper).post(new Runnable() {
				@Override
				public void run() {
					callbacks.onConnected(null);
				}
			});
		}

		// requires sign-in
		@Override
		public boolean zzmE() {
			return false;
		}

		// provides sign-in
		@Override
		public boolean zznb() {
			return false;
		}

		// sign-in intent
		@Override
		public Intent zznc() {
			return null;
		}

		@Override
		public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
			writer.append(prefix).append("Drive stand-in connected=").append(String.valueOf(connected)).println();
		}

		// service broker binder: there is none
		@Override
		public IBinder zzoT() {
			return null;
		}
	}
}
