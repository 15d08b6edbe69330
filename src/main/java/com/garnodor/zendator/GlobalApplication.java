/*
 * Sets up process-wide services at startup. It stores the application context in a static field,
 * installs a default TLS socket factory, and initializes the Settings, GoogleBilling and
 * ImageLoader singletons with that context. initFromSDK repeats this for a host that passes its
 * own context and device id, and also initializes the Ncg2 agent. It wires in mHttpRequestCallback
 * so the agent's HTTP traffic runs through the HttpURLConnection code here. CurrentTimeChecker
 * builds a GMT timestamp from a network time server and falls back to the device clock.
 */
package com.garnodor.zendator;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.widget.Toast;

import com.privofen.ncg2.Ncg2Agent;
import com.privofen.ncg2.Ncg2Exception;
import com.privofen.ncg2.Ncg2SdkFactory;
import com.garnodor.zendator.billing.GoogleBilling;
import com.garnodor.zendator.inka.InkaLibrary;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class GlobalApplication extends MultiDexApplication implements LifecycleObserver {

	/**
	 * Read by every init helper and static accessor. It stays null until onCreate or initFromSDK
	 * assigns it, so getGlobalApplicationContext and getAppVersionName need one of those to have
	 * run first.
	 */
	private static Context sAppCtx;

	/**
	 * The context must be stored before the helpers run, because each of them reads sAppCtx. Any
	 * exception escaping the agent setup is printed and swallowed, so the image loader is still
	 * initialized.
	 */
	public void initFromSDK(Context context, String deviceId) {
		sAppCtx = context.getApplicationContext();

		initHttpsURLConnection();
		initSettingsSharedPreferences();
		initGoogleBilling();
		try {
			initializeNcgAgentWithDeviceId(deviceId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		initImageLoader();
	}

	/**
	 * Unlike initFromSDK, this path does not initialize the Ncg2 agent.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		sAppCtx = getApplicationContext();
		
		initHttpsURLConnection();
		initSettingsSharedPreferences();
		initGoogleBilling();
		initImageLoader();
	}
	
	/**
	 * Runs the device-id-from-InkaLibrary variant of agent setup, then initializes the image
	 * loader.
	 */
	private void initNcg() {
		try {
			initializeNcgAgent();
		} catch (Ncg2Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
		}
		
		initImageLoader();
	}

	private void initHttpsURLConnection() {
		try {
			// Install a TLS context backed by the platform's default trust managers
			SSLContext sc = SSLContext.getInstance("TLS");
			// The factory installed here becomes the default for every HttpsURLConnection opened
			// later in the process, including the callback requests below. A failure is only
			// printed, which leaves the previous default in place.
			sc.init(null, null, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initSettingsSharedPreferences() {
		Settings.getInstance().init(sAppCtx);
	}

	private void initGoogleBilling() {
		GoogleBilling.getInstance().init(sAppCtx);
	}

	private void initImageLoader() {
		ImageLoader.getInstance().init(sAppCtx);
	}

	public byte[] sendRequestResponseBytes(String url, String postDataString) throws Ncg2Agent.NcgHttpRequestException {
		android.util.Log.d(InkaLibrary.TAG, "url : [" + url + "]");
		android.util.Log.d(InkaLibrary.TAG, "param : [" + postDataString + "]");

		String responseMessage = "";
		int responseCode = 0;
		int questionMarkIndex = url.indexOf('?');
		if (questionMarkIndex != -1) {
			String urlQuery = url.substring(questionMarkIndex + 1, url.length());
			postDataString = (postDataString == null || postDataString.length() == 0) ? urlQuery : urlQuery + "&" + postDataString;
			url = url.substring(0, questionMarkIndex);
		}

		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// No charset is given, so the body is encoded with the platform default charset.
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(postDataString);
			wr.flush();

			responseCode = conn.getResponseCode();
			responseMessage = conn.getResponseMessage();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedInputStream stbis = new BufferedInputStream(conn.getInputStream());

				// The loop reads 512 bytes at a time into a large starting buffer. When fewer than
				// 512 free bytes remain, the buffer doubles, so the next read always has room for
				// its full 512-byte length.
				byte ch[] = new byte[10240000];
				int readyBytes = 0;
				int totalReadyBytes = 0;

				while ((readyBytes = stbis.read(ch, totalReadyBytes, 512)) != -1) {
					totalReadyBytes += readyBytes;
					if (ch.length - totalReadyBytes < 512)
						ch = Arrays.copyOf(ch, ch.length * 2);
				}
				Log.d("NCG_Agent", "sendRequestResponseBytes : totalReadyBytes -> " + totalReadyBytes);

				stbis.close();
				// Only the filled prefix is copied out, so callers get the exact body length.
				byte[] returnValue = new byte[totalReadyBytes];
				System.arraycopy(ch, 0, returnValue, 0, totalReadyBytes);
				return returnValue;
			} else {
				// Any status other than 200 becomes an NcgHttpRequestException carrying the code
				// and message. In the catch blocks these are still 0 and "" if the failure
				// happened before a response arrived.
				throw new Ncg2Agent.NcgHttpRequestException(responseCode, responseMessage,
						"Error. Http response status code is " + responseCode);
			}
		} catch (MalformedURLException murle) {
			murle.printStackTrace();
			throw new Ncg2Agent.NcgHttpRequestException(responseCode, responseMessage,
					"MalformedURLException Exception Occured!: " + murle.getMessage());
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new Ncg2Agent.NcgHttpRequestException(responseCode, responseMessage,
					"IOException Exception Occured!: " + ioe.getMessage());
		}
	}

	/**
	 * Handed to the agent by both initialize methods. None of the three methods sets a request
	 * method, so all of them send GET requests with their parameters in the URL, unlike the outer
	 * sendRequestResponseBytes, which uses POST.
	 */
	public Ncg2Agent.HttpRequestCallback mHttpRequestCallback = new Ncg2Agent.HttpRequestCallback() {
		@Override
		public String sendRequest(String url, String messageBodyForPostMethod) throws Ncg2Agent.NcgHttpRequestException {
			android.util.Log.d(InkaLibrary.TAG, "Called!");
			android.util.Log.d(InkaLibrary.TAG, "url : [" + url + "]");

			URL connectUrl;
			HttpURLConnection conn;

			String responseText = "";
			String responseMessage = "";
			int responseCode = 0;
			String queryString = messageBodyForPostMethod;

			if (queryString.length() != 0) {
				if (url.indexOf('?') == -1 && queryString.indexOf('?') == -1) {
					url += "?" + queryString;
				} else {
					url += queryString;
				}
			}

			try {
				connectUrl = new URL(url);
				conn = (HttpURLConnection) connectUrl.openConnection();
				// This is the only request here that carries this Cookie header.
				conn.setRequestProperty("Cookie", "company=sampleco;");

				responseCode = conn.getResponseCode();
				responseMessage = conn.getResponseMessage();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					StringBuffer out = new StringBuffer();
					int ch;

					// Characters are decoded with the platform default charset and collected one
					// at a time until end of stream.
					while ((ch = br.read()) != -1) {
						out.append((char) ch);
					}

					br.close();
					responseText = out.toString();
				} else {
					throw new Ncg2Agent.NcgHttpRequestException(responseCode, responseMessage,
							"Error. Http response status code is " + responseCode);
				}
			} catch (MalformedURLException murle) {
				murle.printStackTrace();
				throw new Ncg2Agent.NcgHttpRequestException(responseCode, responseMessage,
						"MalformedURLException Exception Occured!: " + murle.getMessage());
			} catch (IOException ioe) {
				ioe.printStackTrace();
				throw new Ncg2Agent.NcgHttpRequestException(responseCode, responseMessage,
						"IOException Exception Occured!: " + ioe.getMessage());
			}
			return responseText;
		}

		@Override
		public byte[] sendRequestResponseBytes(String url, String postDataString) throws Ncg2Agent.NcgHttpRequestException {
			String logStr = "url : [" + url + "]";
			android.util.Log.d(InkaLibrary.TAG, logStr);
			logStr = "param : [" + postDataString + "]";
			android.util.Log.d(InkaLibrary.TAG, logStr);

			URL connectUrl;
			HttpURLConnection conn;

			String responseMessage = "";
			int responseCode = 0;
			String queryString;
			int questionMarkIndex;
			questionMarkIndex = url.indexOf('?');
			if (questionMarkIndex != -1) {
				String urlQuery = url.substring(questionMarkIndex + 1, url.length());
				postDataString = (postDataString == null || postDataString.length() == 0) ? urlQuery : urlQuery + "&" + postDataString;
				url = url.substring(0, questionMarkIndex);
			}
			queryString = postDataString;

			try {
				if (queryString.length() != 0) {
					if (url.indexOf('?') == -1 && queryString.indexOf('?') == -1) {
						url += "?" + queryString;
					} else {
						url += queryString;
					}
				}

				connectUrl = new URL(url);
				conn = (HttpURLConnection) connectUrl.openConnection();

				responseCode = conn.getResponseCode();
				responseMessage = conn.getResponseMessage();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					BufferedInputStream stbis;
					stbis = new BufferedInputStream(conn.getInputStream());

					byte ch[];
					ch = new byte[10240000];
					int readyBytes = 0;
					int totalReadyBytes = 0;

					// Uses the same 512-byte chunked read with buffer doubling as the outer
					// method.
					while ((readyBytes = stbis.read(ch, totalReadyBytes, 512)) != -1) {
						totalReadyBytes += readyBytes;
						if (ch.length - totalReadyBytes < 512)
							ch = Arrays.copyOf(ch, ch.length * 2);
					}
					Log.d("NCG_Agent", "sendRequestResponseBytes : totalReadyBytes -> " + totalReadyBytes);

					stbis.close();
					byte[] returnValue = new byte[totalReadyBytes];
					System.arraycopy(ch, 0, returnValue, 0, totalReadyBytes);
					return returnValue;
				} else {
					throw new Ncg2Agent.NcgHttpRequestException(responseCode, responseMessage,
							"Error. Http response status code is " + responseCode);
				}
			} catch (MalformedURLException murle) {
				murle.printStackTrace();
				throw new Ncg2Agent.NcgHttpRequestException(responseCode, responseMessage,
						"MalformedURLException Exception Occured!: " + murle.getMessage());
			} catch (IOException ioe) {
				ioe.printStackTrace();
				throw new Ncg2Agent.NcgHttpRequestException(responseCode, responseMessage,
						"IOException Exception Occured!: " + ioe.getMessage());
			}
		}

		@Override
		public byte[] sendRequest(String url, String postDataString, int start, int end) throws Ncg2Agent.NcgHttpRequestException {
			String responseMessage = "";
			int responseCode = 0;
			int totalReadyBytes = 0;

			android.util.Log.d(InkaLibrary.TAG, "Called!");
			android.util.Log.d(InkaLibrary.TAG, "url : [" + url + "]");
			android.util.Log.d(InkaLibrary.TAG, "param : [" + postDataString + "]");

			if (postDataString.length() != 0) {
				if (url.indexOf('?') == -1 && postDataString.indexOf('?') == -1) {
					url += "?" + postDataString;
				} else {
					url += postDataString;
				}
			}

			try {
				byte ch[] = new byte[end];
				URL											urlObj = new URL( url );
				HttpURLConnection 				urlConn = (HttpURLConnection)urlObj.openConnection();
				
				urlConn.setRequestProperty("Range", String.format("bytes=%d-%d", start, end));	

				urlConn.connect();
				responseCode = urlConn.getResponseCode();
				responseMessage = urlConn.getResponseMessage();	
				// Accepts 206, or 200 only when start is 0. A server that ignores Range sends the
				// whole body from byte 0, which still matches a range that begins there. Any other
				// status throws.
				if (responseCode != HttpURLConnection.HTTP_PARTIAL && !(responseCode == HttpURLConnection.HTTP_OK && start == 0)) {
					throw new Ncg2Agent.NcgHttpRequestException(responseCode, responseMessage,
							"Error. Http response status code is " + responseCode);
				}
				InputStream inputStream = urlConn.getInputStream();

				int readyBytes = 0;

				try {
					// Stops at end of stream or once the buffer is full. The finally block closes
					// the stream and disconnects even when a read throws.
					while ((readyBytes = inputStream.read(ch, totalReadyBytes, ch.length - totalReadyBytes)) != -1) {
						totalReadyBytes += readyBytes;
						if( totalReadyBytes >= ch.length )
							break;
					}
				} finally {
					inputStream.close();
					urlConn.disconnect();
				}

				return Arrays.copyOf(ch, totalReadyBytes);

			} catch (MalformedURLException murle) {
				murle.printStackTrace();
				throw new Ncg2Agent.NcgHttpRequestException(responseCode, responseMessage,
						"MalformedURLException Exception Occured!: " + murle.getMessage());
			} catch (IOException ioe) {
				ioe.printStackTrace();
				throw new Ncg2Agent.NcgHttpRequestException(responseCode, responseMessage,
						"IOException Exception Occured!: " + ioe.getMessage());
			}
		}
	};


	/**
	 * Removes three keys from the device_id.xml preferences, committing each removal before the
	 * agent init runs. It then starts the agent with offline support and InkaLibrary's device id,
	 * installs the HTTP callback and enables agent logging. Errors from these calls are shown as a
	 * long toast instead of propagating.
	 */
	private void initializeNcgAgent() throws Ncg2Exception {
		SharedPreferences preferences = sAppCtx.getSharedPreferences("device_id.xml", MODE_PRIVATE);
		preferences.edit().remove("prefs_ver").commit();
		preferences.edit().remove("device_id").commit();
		preferences.edit().remove("keystore_option").commit();

		try {
			Ncg2SdkFactory.getNcgAgentInstance().init(sAppCtx, Ncg2Agent.OfflineSupportPolicy.OfflineSupport, InkaLibrary.getDeviceID(sAppCtx));
			Ncg2SdkFactory.getNcgAgentInstance().setHttpRequestCallback(mHttpRequestCallback);
			Ncg2SdkFactory.getNcgAgentInstance().enableLog();
		} catch (Ncg2Exception e) {
			e.printStackTrace();
			String msg = "Exception in Inka init() : " + e.getMessage();
			Toast.makeText(sAppCtx, msg, Toast.LENGTH_LONG).show();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			String msg = "Exception in Inka init() : " + e.getMessage();
			Toast.makeText(sAppCtx, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same sequence as initializeNcgAgent, but uses the caller's device id and catches only
	 * Ncg2Exception. Other exceptions reach the catch in initFromSDK.
	 */
	private void initializeNcgAgentWithDeviceId(String deviceId) {
		SharedPreferences preferences = sAppCtx.getSharedPreferences("device_id.xml", MODE_PRIVATE);
		preferences.edit().remove("prefs_ver").commit();
		preferences.edit().remove("device_id").commit();
		preferences.edit().remove("keystore_option").commit();

		try {
			Ncg2SdkFactory.getNcgAgentInstance().init(sAppCtx, Ncg2Agent.OfflineSupportPolicy.OfflineSupport, deviceId);
			Ncg2SdkFactory.getNcgAgentInstance().setHttpRequestCallback(mHttpRequestCallback);
			Ncg2SdkFactory.getNcgAgentInstance().enableLog();
		} catch (Ncg2Exception e) {
			e.printStackTrace();
			String msg = "Exception in Inka init() : " + e.getMessage();
			Toast.makeText(sAppCtx, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Releases the agent and the billing singleton before the superclass teardown.
	 */
	@Override
	public void onTerminate() {
		Ncg2SdkFactory.getNcgAgentInstance().release();
		GoogleBilling.getInstance().release();

		super.onTerminate();
	}

	/**
	 * Produces a "yyyy-MM-ddTHH:mm:ssZ" GMT string, preferring a network time server and falling
	 * back to the device clock. The application field must be assigned first, because
	 * getConnectedNetwork reads the connectivity service through it.
	 */
	class CurrentTimeChecker {
		private final String DEFAULT_TIME_SERVER[] = { "time.bora.net", "time.ewha.net", "time.korserve.net",
				"time.nuri.net" };
		GlobalApplication application = null;

		/**
		 * Returns the type of the first network that is connected or connecting, or -1 when none
		 * is.
		 */
		private int getConnectedNetwork() {
			ConnectivityManager networkManager = (ConnectivityManager) application
					.getSystemService(CONNECTIVITY_SERVICE);

			NetworkInfo networkInfos[] = networkManager.getAllNetworkInfo();
			for (NetworkInfo networkInfo : networkInfos) {
				if (networkInfo.isConnectedOrConnecting() == true) {
					return networkInfo.getType();
				}
			}

			return -1;
		}

		private boolean isConnectedNetwork() {
			if (getConnectedNetwork() == -1)
				return false;

			return true;
		}

		/**
		 * Tries each server in turn on port 37 with one-second connect and read timeouts, stopping
		 * at the first success. It reads up to 8 bytes; if every server fails, bError stays true
		 * and an IOException is thrown.
		 */
		private long getNetworkTimeFromTimeServer() throws IOException {
			InetSocketAddress isa = null;
			Socket skt = null;
			BufferedInputStream bis = null;
			String ntpServer = null;
			byte[] buf = new byte[8];
			int read = 0;
			long time = 0;
			boolean bError = false;

			for (int i = 0; i < DEFAULT_TIME_SERVER.length; ++i) {
				ntpServer = DEFAULT_TIME_SERVER[i];
				try {
					isa = new InetSocketAddress(ntpServer, 37); // 37 : timeServer Port.
					
					skt = new Socket();
					skt.setSoTimeout( 1000 ); 
					skt.connect(isa, 1000);
					bis = new BufferedInputStream(skt.getInputStream());					
					read = bis.read(buf);
					bis.close();
					skt.close();

					bError = false;
					break;
				} catch (UnknownHostException e) {
					e.printStackTrace();

					bError = true;
				} catch (IOException e) {
					e.printStackTrace();

					bError = true;
				} finally {
					if (skt != null) {
						try {
							skt.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			if (bError == true)
				throw new IOException("Cannot get network time.");

			// Combines the bytes big-endian, masking each with 0xFF so a negative Java byte adds
			// as 0–255. Example: a 4-byte read of E0 00 00 01 gives 0xE0000001.
			for (int i = 0; i < read; ++i) {
				time += ((long) buf[i] & 0xFF) << (8 * (read - 1 - i));
			}

			// Subtracting this offset shifts the Time Protocol count, which starts at 1900, to
			// Unix-epoch seconds. getNetworkTime then multiplies the result by 1000.
			return (time - 2208988800L);
		}

		private String getNetworkTime() throws IOException {
			long unixTimeStamp = 0;
			Calendar cal = null;
			String retDateTimeString = null;

			unixTimeStamp = getNetworkTimeFromTimeServer();

			cal = Calendar.getInstance();
			cal.setTimeInMillis(unixTimeStamp * 1000);
			// The zone is set before the fields are read, so they come out in GMT whatever the
			// device's zone is.
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			retDateTimeString = String.format("%04d-%02d-%02dT%02d:%02d:%02dZ", cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH) + 1, // 'cause starts from 0
					cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
					cal.get(Calendar.SECOND));

			return retDateTimeString;
		}

		private String getDeviceGMTTime() {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

			dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));

			return dateFormat.format(new Date());
		}

		/**
		 * Network time is used only when some network is connected. Otherwise, or when every
		 * server fails, the device clock formatted in GMT is used. An empty result raises
		 * RuntimeException.
		 */
		public String getCurrentTimeInGMT() {
			String currentDateTime = null;

			getDeviceGMTTime();

			if (isConnectedNetwork() == true) {
				try {
					currentDateTime = getNetworkTime();
				} catch (IOException e) {
					e.printStackTrace();

					currentDateTime = getDeviceGMTTime();
				}
			} else {
				currentDateTime = getDeviceGMTTime();
			}

			if (currentDateTime.length() == 0)
				throw new RuntimeException("Failed to check current time.");

			return currentDateTime;
		}
	}

	public static Context getGlobalApplicationContext() {
		return sAppCtx;
	}

	/**
	 * Returns null if the package lookup fails. Needs sAppCtx to be set.
	 */
	public static String getAppVersionName() {
		String versionName = null;
		try {
			PackageManager pm = sAppCtx.getPackageManager();
			PackageInfo packageInfo;
			packageInfo = pm.getPackageInfo(sAppCtx.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	public void onAppBackground() {
		// App in background.
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void onAppForeground() {
		// App in foreground.
	}
}
