/*
 * Performs one HTTP or HTTPS request on an AsyncTask worker thread and records the outcome in
 * fields, which are read back through the getters or passed to an optional callback. The
 * constructor fixes the body, the basic-auth credentials and the method, and setTimeoutInMs takes
 * effect only if called before execute. For https URLs the connection trusts the system CAs plus
 * one certificate bundled in the app assets. It accepts a host either by normal name checking or
 * by that server's fixed certificate name.
 */
package com.belvelor.control.activation;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.belvelor.control.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class RESTCallBackgroundTask extends AsyncTask<URL, Integer, Long> {
	private String fData;
	private String fUsername;
	private String fPassword;
	private String line;
	private URL url;
	private static final String TAG = "RESTCallBackgroundTask";

	private HttpURLConnection connection = null;//HttpsURLConnection or HttpURLConnection

	private String mRequestType = "POST";
	/**
	 * Response body lines are concatenated with no separator, so line breaks in the reply are
	 * lost.
	 */
	private String mResult = "";
	/**
	 * Used for both the connect timeout and the read timeout, each counted separately.
	 */
	private int mTimeout = 3000;

	public static final int RESULT_OK = 0;
	public static final int RESULT_ERROR = 1;
	/**
	 * Stays -1 until doInBackground finishes. It then becomes 0 (RESULT_OK), a non-success HTTP
	 * status such as 404, or RESULT_ERROR on an exception.
	 */
	private int mError = -1;
	private String mErrorText = "";
	private ResultCallback mResultCallback = null;

	/**
	 * Called from doInBackground, so onResult runs on the worker thread, not the UI thread. It
	 * receives the error code and text but not the body, which must be read through getResult.
	 */
	public interface ResultCallback
	{
		void onResult(int result, String resultText);
	}

	public RESTCallBackgroundTask(String data, String username, String password, String requestType)
	{
		fData = data;
		fUsername = username;
		fPassword = password;
		mRequestType = requestType;
	}

	public RESTCallBackgroundTask(String data, String username, String password, String requestType, ResultCallback resultCallback)
	{
		fData = data;
		fUsername = username;
		fPassword = password;
		mRequestType = requestType;
		mResultCallback = resultCallback;
	}

	public void setTimeoutInMs(int timeout)
	{
		mTimeout = timeout;
	}

	/**
	 * Builds a TLS context from certs/tthiserver.crt in the app assets. It returns null when the
	 * asset cannot be read or parsed, or when any key store or trust manager step throws; those
	 * errors are only printed.
	 */
	private SSLContext trustSpecialHost() {
		SSLContext sc = null;
		// Load the CA certificate from the app assets
		CertificateFactory cf;
		Certificate ca = null;
		InputStream caInput = null;
		try {
			cf = CertificateFactory.getInstance("X.509");
			String hostname = "tthiserver";
			String caname = "certs/" + hostname + ".crt";

			caInput = new BufferedInputStream(Context.getStaticContext().getApp().getAssets().open(caname));
			ca = cf.generateCertificate(caInput); 
			System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
		} catch (Exception e1) 
		{
			e1.printStackTrace();
		}
		finally
		{
			if (caInput != null)
			{
				try {
					caInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}


		if (ca != null)
		{
			try {
				// Create a KeyStore containing our trusted CAs
				String keyStoreType = KeyStore.getDefaultType();
				KeyStore keyStore;
				keyStore = KeyStore.getInstance(keyStoreType);
				// Loading with null creates an empty in-memory store, and a KeyStore must be
				// loaded before entries can be set.
				keyStore.load(null, null);
				keyStore.setCertificateEntry("ca", ca);

				// Create a TrustManager that trusts the CAs in our KeyStore
				String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
				tmf.init(keyStore);

				// Create an SSLContext that trusts the system's CAs and, failing them, our CA
				final X509TrustManager hostTrust = (X509TrustManager) tmf.getTrustManagers()[0];
				TrustManagerFactory systemTmf = TrustManagerFactory.getInstance(tmfAlgorithm);
				systemTmf.init((KeyStore) null);
				final X509TrustManager systemTrust = (X509TrustManager) systemTmf.getTrustManagers()[0];
				sc = SSLContext.getInstance("TLS");
				sc.init(null, new X509TrustManager[] {new X509TrustManager() {
					public X509Certificate[] getAcceptedIssuers() {
						return systemTrust.getAcceptedIssuers();
					}
					public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
						systemTrust.checkClientTrusted(certs, authType);
					}
					// System CAs are tried first, and the bundled certificate is checked only when
					// they reject the chain. If that second check also throws, its exception fails
					// the handshake.
					public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
						try {
							systemTrust.checkServerTrusted(certs, authType);
						} catch (CertificateException e) {
							hostTrust.checkServerTrusted(certs, authType);
						}
					}
				}
				}, null);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			Log.d(TAG, "CA was null.");
		}
		return sc;
	}

	/**
	 * This is an inner, non-static class, so each instance belongs to a task object. The fallback
	 * is an exact string comparison, so a subject carrying any attribute besides CN=tthiserver
	 * does not pass it.
	 */
	public class TTHIServerHostNameVerifier implements HostnameVerifier 
	{			
		@Override
		public boolean verify(String hostname, SSLSession session) {	
			Log.i("RestUtilImpl", "Checking certificate for " + hostname);
			// the TTHI server is reached by its address, its certificate names it tthiserver
			try {
				return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
						|| session.getPeerPrincipal().getName().equals("CN=tthiserver");
			} catch (SSLPeerUnverifiedException e) {
				return false;
			}
		}
	}

	private SSLContext trustAllHosts()
	{
		SSLContext sc = null;

		// Create a trust manager that does not validate certificate chains
		X509TrustManager[] trustAllCerts = new X509TrustManager[] {new X509TrustManager() {
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}
			public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			}
			public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			}
		}
		};

		HttpsURLConnection.setDefaultHostnameVerifier(new TTHIServerHostNameVerifier());

		// Install the all-trusting trust manager
		try {
			sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return sc;
	}

	@Override
	protected Long doInBackground(URL... params) {
		try {	
			Log.i("CommandProcessor", "Background task calling url: " + params[0] + " Param: " + fData + " Type: " + mRequestType);
			System.out.println(params[0]);
			url = params[0];
			// The scheme test is a case-sensitive prefix check on the URL text, and only the first
			// URL passed to execute is used.
			if (url.toString().startsWith("https"))
			{
				Log.d(TAG, "Using https");
				// If this returns null, the socket factory call throws, and the generic catch
				// below reports it as a connection failure.
				SSLContext sc = trustSpecialHost();
				connection = (HttpsURLConnection)url.openConnection();
				((HttpsURLConnection)connection).setSSLSocketFactory(sc.getSocketFactory());
				((HttpsURLConnection)connection).setHostnameVerifier(new TTHIServerHostNameVerifier());
			}
			else
			{
				connection = (HttpURLConnection)url.openConnection();
			}

			// Output is enabled only for a POST with non-empty data, so a POST with null or empty
			// data is sent with no body.
			if (mRequestType.equals("POST"))
			{
				if (fData != null && !fData.isEmpty())
				{
					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "text/plain");
				}
			}

			// Method, timeouts and headers must all be set here, before getOutputStream or
			// getResponseCode opens the connection, because HttpURLConnection rejects them
			// afterwards.
			connection.setRequestMethod(mRequestType);

			connection.setConnectTimeout(mTimeout);
			connection.setReadTimeout(mTimeout);

			if (fUsername != null && !fUsername.isEmpty())
			{
				// For example, user admin and password pw give the header value Basic
				// YWRtaW46cHc=. NO_WRAP keeps the encoded text on one line, as a header value
				// needs.
				String user = fUsername + ":" + fPassword;
				String basicAuth = "Basic " + new String(Base64.encodeToString(user.getBytes(), Base64.NO_WRAP));
				connection.setRequestProperty ("Authorization", basicAuth);

			}

			if (mRequestType.equals("POST"))
			{
				if (fData != null && !fData.isEmpty())
				{
					// Getting the output stream connects and sends the headers, and closing the
					// writer flushes the body before the response is read.
					OutputStream os = connection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
					writer.write(fData);

					writer.close();
					os.close();
				}
			}			

			// Any status other than 200 or 201 leaves mError at that status code, for example 404,
			// and the body is not read. Only those two statuses become RESULT_OK.
			mError = connection.getResponseCode();
			if (connection.getResponseCode() != 201 && connection.getResponseCode() != 200)
			{
				System.out.println("Error: " + connection.getResponseCode() + " " + connection.getResponseMessage());				
				mErrorText = connection.getResponseMessage();
			}
			else
			{
				mError = RESULT_OK;
				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));        

				while ((line = br.readLine()) != null) {
					mResult += line;
				}
				br.close();
				System.out.println("Result: " + mResult);

			}

			connection.disconnect();
		} 
		catch (ConnectException ce)
		{
			Log.d(TAG, "ConnectException: " + ce.getMessage());
			mError = RESULT_ERROR;
			mErrorText = "Connection failed to " + params[0];

		}
		catch (Exception ex)
		{
			System.out.println("Error: " + ex.getMessage());
			mError = RESULT_ERROR;
			mErrorText = "Connection failed to " + params[0];
		}	

		if (mResultCallback != null){
			mResultCallback.onResult(mError, mErrorText);
		}
		// The return value is always 0 and onPostExecute ignores it, so results travel only
		// through the fields and the callback.
		return new Long(0);
	}
	@Override
	protected void onProgressUpdate(Integer... progress) {
	}

	@Override
	protected void onPostExecute(Long result) {
	}
	public String getResult()
	{
		return mResult;
	}
	public int getError()
	{
		return mError;
	}
	public String getErrorText()
	{
		return mErrorText;
	}
}
