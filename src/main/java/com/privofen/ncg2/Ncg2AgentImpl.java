/*
 * Implements the Ncg2Agent API as one process-wide object that wraps a native core and holds all
 * SDK state. init resolves a device ID, loads the native libraries, initialises the core, starts a
 * local web server and launches a background task. That task refreshes secure time and then
 * schedules a timer that writes secure time to file every minute. License acquisition goes either
 * through the core's PKI download or through the inner DH downloader's own HTTP POST, and it
 * remembers which channel worked for each acquisition URL. Content checks read a file's first 1024
 * bytes, fetch the first 2048 bytes of an HTTP path with a ranged GET, or resolve a .m3u8 path to
 * its key file. NcgFileImpl wraps a native per-file context for open, prepare, read and seek, and
 * its input stream adapts that context to java.io.
 */
package com.privofen.ncg2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.privofen.ncg.jni.HttpRequestJniCallback;
import com.privofen.ncg.jni.LsoSqEPSTPtksWokcBvZ;
import com.privofen.ncg.jni.Ncg2CoreErrorCode;
import com.privofen.ncg.jni.NcgCoreWrapper;
import com.privofen.ncg.jni.NcgSdkHelperCallback;
import com.privofen.ncg.jni.Util;
import com.privofen.ncg2.ext.LogcatProcess;
import com.privofen.ncg2.ext.WDHC;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All state lives in the single mInstance, so every field here is shared by all callers and by the
 * inner file, downloader and task classes.
 */
@SuppressLint("DefaultLocale")
class Ncg2AgentImpl extends Ncg2Agent
{
	private static final String TAG = "NCG_Agent";
	/**
	 * Written to the error log by loggingSdkVersion and reported to the exceptional-event listener
	 * once the secure clock task finishes.
	 */
	private static final String NCG_SDK_JAR_VERSION = "20161117";
	/**
	 * Used as both the connect and the read timeout in the ranged header fetch and in the DH POST,
	 * so a stalled server fails after about three seconds in each phase.
	 */
	private static final int NETWORK_TIMEOUT_MS = 3000;

	/**
	 * Keyed by the licenseType argument of acquireLicenseByCID, which is the acquisition URL when
	 * the call comes from acquireLicenseByPath. The value is "PKI" or "DH", so later calls to the
	 * same URL go straight to the channel that was used the first time.
	 */
	private Map<String, String>	mAcquisitionUrlToScType;
	/**
	 * Gates logMsg output; enableLog and disableLog also switch native logging and logcat along
	 * with it.
	 */
	private boolean	mIsLogEnabled;
	/**
	 * Null until the first init; methods that check it throw IllegalStateException before init.
	 * release does not reset it to null.
	 */
	private NcgCoreWrapper	mNcgCore;
	private String	mDeviceID;
	/**
	 * Set by NcgFileImpl.open. prepare and setLicense read this shared field, so they act on the
	 * path of whichever file object was opened most recently.
	 */
	private String	mContentFilePath;	
	/**
	 * mTimer and mTask are replaced and cleared under synchronized(this), both in release and in
	 * the timer task's run.
	 */
	private Timer mTimer;
	private TimerTask mTask;
	private Context	mContext;
	private Ncg2LocalWebServerImpl	mNcgLocalWebServer;
	/**
	 * Holds the "message" attribute of the last DH response and is shown in DH error and
	 * license-check messages.
	 */
	private String	mLicenseResult;
	/**
	 * Created eagerly; the private constructor makes this the only instance handed out by
	 * getInstance.
	 */
	private static Ncg2AgentImpl mInstance = new Ncg2AgentImpl();
	/**
	 * Caches the most recently fetched remote header; isNCGContent reuses it while mNcgFileURL
	 * matches the requested path.
	 */
	private RemoteNcgFileHeaderInfo mNcgRemoteFileHeader;
	/**
	 * Non-null while a setup task is pending; init starts a new task only when this is null.
	 */
	private SetupSecureClockTask mSetupSecureClockTask;
	/**
	 * True from onPreExecute until doInBackground finishes; release reads it to decide whether to
	 * skip mNcgCore.clear().
	 */
	private boolean mIsRunningSecureTimeUpdateTask;

	/**
	 * Chooses between DeviceManager, which stores the ID, and DeviceManagerEx, which does not. It
	 * is only read inside init, so it must be changed before init.
	 */
	private boolean mUseKeyStore;
	private SDCardIdChecker mSdcardIdChecker;
	private OfflineSupportPolicy mOfflineSupportPolicy;
	/**
	 * Copied from the policy in init and passed to the native secure-time and app-ID check.
	 */
	private int mCountOfExecutionLimit;
	private NcgSdkHelperCallback mHelperCallback;
	private boolean mIsInitialized;
	/**
	 * Wraps the caller's HttpRequestCallback and is passed to each native HTTP call; null means
	 * the core uses no custom callback.
	 */
	HttpRequestCallbackAdaptor mHttpRequestAdaptor;
	/**
	 * Consulted by checkLicenseValidByCID; when true, a detected screen recorder blocks playback.
	 */
	boolean mIsEnabledScreenRecorderDetecting;
	Ncg2Agent.NcgExceptionalEventListener mExceptionalEventListener;
	/**
	 * Default secure time server; updateSecureTime uses it unless the system property
	 * ncg.secureTimeServerUrl is set.
	 */
	private static final String SECURE_TIME_SERVER_URL = "http://securetime.example/ri/licenseManager.do";

	/**
	 * Fetches the first 2048 bytes of a remote file and the total size, if the server reports it.
	 * Only status 200 or 206 is accepted; any other status throws Ncg2HttpException with that
	 * code, and an IOException is rethrown as Ncg2HttpException with code -1.
	 */
	private RemoteNcgFileHeaderInfo getRemoteNCGFileHeader(String url) throws Ncg2HttpException {
		RemoteNcgFileHeaderInfo remoteHeaderInfo = new RemoteNcgFileHeaderInfo();
		InputStream is = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Requests bytes 0 through 2047 inclusive, which is 2048 bytes. A server that ignores
			// Range answers 200 with the whole body, so HTTP_OK is accepted as well and the read
			// loop below caps what is read.
			connection.setRequestProperty("Range", "bytes=0-" + (2048 - 1));
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(NETWORK_TIMEOUT_MS);
			connection.setReadTimeout(NETWORK_TIMEOUT_MS);
			connection.connect();

			int resCode = connection.getResponseCode();
			String message = connection.getResponseMessage();

			if (resCode != HttpURLConnection.HTTP_OK && resCode != HttpURLConnection.HTTP_PARTIAL) {
				throw new Ncg2HttpException(url, message, resCode);
			}

			// For "bytes 0-2047/5242880", split("/") gives "bytes 0-2047" and "5242880", so
			// fileLen becomes 5242880. A total of "*", or a missing header, leaves fileLen at 0.
			String contentRange = connection.getHeaderField("Content-Range");
			if(contentRange != null) {
				String[] split = contentRange.split("/");
				if(split.length > 1 && !split[1].trim().equals("*")) {
					remoteHeaderInfo.fileLen = Long.parseLong(split[1]);
				}
			}

			is = connection.getInputStream();

			final int buff_size = 2048;
			int totalReadByte = 0;

			// Fills header from offset totalReadByte and stops at end of stream or once at least
			// 2047 bytes are in. For example, reads of 1400 and then 648 bytes reach 2048 and
			// stop, while a 300-byte file stops at 300 when read returns -1.
			while (true) {
				final int readByte = is.read(remoteHeaderInfo.header, totalReadByte, buff_size
					- totalReadByte);
				if (readByte <= 0) {
					break;
				}
				totalReadByte += readByte;
				if (totalReadByte >= (2048 - 1)) {
					break;
				}
			}
			// Bytes actually received, which can be fewer than 2048 for short files; the rest of
			// header stays zero.
			remoteHeaderInfo.headerLen = totalReadByte;

		} catch (IOException e) {
			throw new Ncg2HttpException(e, url, e.getMessage(), -1);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (connection != null) {
				connection.disconnect();
			}
		}

		return remoteHeaderInfo;
	}

	/**
	 * Result of getRemoteNCGFileHeader. The header array is sized to match the 2048-byte range
	 * request, and fileLen stays 0 when the server gave no total.
	 */
	public class RemoteNcgFileHeaderInfo
	{
		String mNcgFileURL = "";
		long fileLen;
		int headerLen;
		byte[] header = new byte[2048];

	}

	public static Ncg2AgentImpl getInstance()
	{
		return mInstance;
	}

	/**
	 * Sets defaults: logging on, keystore-based device ID on, screen recorder detection on, and no
	 * HTTP callback. mNcgCore stays null until init.
	 */
	private Ncg2AgentImpl()
	{
		mAcquisitionUrlToScType = new HashMap<String, String>();
		mNcgCore = null;
		mIsLogEnabled = true;
		mLicenseResult = "";
		mIsRunningSecureTimeUpdateTask = false;
		mIsEnabledScreenRecorderDetecting = true;
		mCountOfExecutionLimit = 0;
		mUseKeyStore = true;
		mSdcardIdChecker = new SDCardIdCheckerImpl();
		mHelperCallback = new NcgSdkHelperCallback();
		mHttpRequestAdaptor = null;
		mIsInitialized = false;
	}

	/**
	 * Logs at error level, so the version line appears whatever mIsLogEnabled is.
	 */
	private void loggingSdkVersion() {
		Log.e(TAG, "*****************************************************");
		Log.e(TAG, "NCG_SDK_JAR_VERSION : " + NCG_SDK_JAR_VERSION);
		Log.e(TAG, "*****************************************************");
	}

	/**
	 * The shorter init overloads chain into the five-argument form. A missing device ID becomes
	 * null, a missing storage path becomes null (later the app files dir), and clearing previous
	 * logcat processes defaults to true.
	 */
	@Override
	public void init(Context context, OfflineSupportPolicy policy)
		throws Ncg2ReadPhoneStateException, Ncg2ModifiedDBFileInoException,
		Ncg2Exception
	{
		init(context, policy, null);
	}

	@Override
	public void init(Context context, OfflineSupportPolicy policy,
			String deviceID) throws Ncg2ReadPhoneStateException,
			Ncg2ModifiedDBFileInoException, Ncg2Exception
	{
		init(context, policy, deviceID, null, true);
	}

	@Override
	public void init(Context context, OfflineSupportPolicy policy,
			String deviceID, String storagePath)
			throws Ncg2ReadPhoneStateException, Ncg2ModifiedDBFileInoException,
			Ncg2Exception
	{
		init(context, policy, deviceID, storagePath, true);
	}

	/**
	 * Full initialisation. It checks arguments, resolves the device ID, initialises the native
	 * core, starts the local web server, enables logging, marks the agent initialised, starts the
	 * secure clock task once, and finally initialises HDMI detection. Every failure inside the try
	 * is reported to the listener and rethrown as an SDK exception.
	 */
	@SuppressLint("NewApi")
	@Override
	public void init(Context context, OfflineSupportPolicy policy,
					 String deviceID, String storagePath, boolean isClearPrevLogCatProcess)
		throws Ncg2ReadPhoneStateException, Ncg2ModifiedDBFileInoException,
		Ncg2Exception
	{
		logMsg("init() ++");

		// Checked before any state changes, so a bad call leaves the agent untouched.
		if ((context == null) || (policy == null)) {
			throw new Ncg2Exception("Invalid Parameter : context == null || policy == null");
		}

        // Runs before the try block, so an exception from the detector reaches the caller as-is,
        // without the listener or any wrapping.
        ScreenRecorderDetector.getInstance().init(context);
		mCountOfExecutionLimit = policy.getCountOfExecutionLimit();
		loggingSdkVersion();

		try {
			if(isClearPrevLogCatProcess) {
				LogcatProcess.clearPreviousLogCatProcessID(context);
			}

			this.mDeviceID = deviceID;
			this.mContext = context;

			// Util.loadLibrary is tried first, and System.loadLibrary is the fallback. An
			// UnsatisfiedLinkError from the fallback is an Error, not an Exception, so it escapes
			// the catch blocks below.
			if (!Util.loadLibrary(mContext, "sqlcipher")) {
				logMsg("Failed load sqlcipher");
				System.loadLibrary("sqlcipher");
			}

			if (!Util.loadLibrary(mContext, "NCG2_JNI")) {
				logMsg("Failed load sqlcipher_android");
				System.loadLibrary("NCG2_JNI");
			}

			{
				Log.d(TAG, "[Ncg2Agent.init] DeviceID : " + this.mDeviceID);

				String manufacturer = null;
				// Keystore path. With no caller ID, the stored or newly generated ID is used. With
				// a caller ID, an already stored ID wins; if none is stored, the caller's ID is
				// stored. If the keystore throws, the caller's ID or a directly read ID is used
				// and stored without encryption.
				if(mUseKeyStore) {
					Log.d(TAG, "[Ncg2Agent.init] get device id by method1");

					DeviceManager deviceManager = new DeviceManager(context);
					try {
						if(this.mDeviceID == null) {
							this.mDeviceID = deviceManager.getDeviceID();
						} else if (deviceManager.isDeviceIdStored()) {
							this.mDeviceID = deviceManager.getDeviceID();
						} else {
							deviceManager.storeDeviceID(this.mDeviceID);
						}
					} catch(Ncg2KeyStoreException e) {
						if(deviceID != null ) {
							this.mDeviceID = deviceID;
						} else {
							this.mDeviceID = deviceManager.getDeviceIdDirectly();
						}
						deviceManager.storeDeviceIDWithoutEncrypt(this.mDeviceID);
					}

					// Any resolved ID that is not 36 characters long is replaced. It takes the
					// caller's ID when one was given and differs, otherwise a directly read ID,
					// and stores it unencrypted. For example, a stored "abc" with caller ID "xyz"
					// becomes "xyz".
					if(deviceID != null && this.mDeviceID.length() != 36 && deviceID.compareTo(this.mDeviceID) != 0){
						this.mDeviceID = deviceID;
						deviceManager.storeDeviceIDWithoutEncrypt(this.mDeviceID);
					} else if( (deviceID == null) && (this.mDeviceID.length() != 36) ){
						this.mDeviceID = deviceManager.getDeviceIdDirectly();
						deviceManager.storeDeviceIDWithoutEncrypt(this.mDeviceID);
					}

					manufacturer = deviceManager.getDeviceModel();
				} else {
					DeviceManagerEx deviceManager = new DeviceManagerEx(context);

					Log.d(TAG, "[Ncg2Agent.init] get device id by method2");
					if(this.mDeviceID == null) {
						this.mDeviceID = deviceManager.getDeviceIdDirectly();
					}

					manufacturer = deviceManager.getDeviceModel();
				}

				if (storagePath == null) {
					storagePath = context.getFilesDir().getAbsolutePath();
				}

				// The core object is created once and reused by later init calls.
				if (this.mNcgCore == null) {
					this.mNcgCore = new NcgCoreWrapper(new LsoSqEPSTPtksWokcBvZ());
				}

				// Installs a callback that was registered before init; setHttpRequestCallback only
				// reaches the core when it already exists.
				if (mHttpRequestAdaptor != null) {
					mNcgCore.setHttpRequestJniCallback(mHttpRequestAdaptor);
				}

				mNcgCore.setNcgSdkHelperCallback(mHelperCallback);

				logMsg("[Ncg2Agent.init] DeviceID: " + this.mDeviceID);
				// The core needs the device ID, model string and storage path. A non-zero result
				// aborts init before the web server or secure clock are started.
				int errorCode = this.mNcgCore.init(this.mDeviceID, manufacturer, storagePath);

				if (errorCode != 0) {
					// Two codes map to dedicated exceptions. Any other code becomes a
					// RuntimeException carrying the code in hex, so -1 would show as "ffffffff".
					// That RuntimeException is caught by the generic handler below, so the
					// listener logs it twice and the caller receives an Ncg2Exception containing
					// its message.
					if (errorCode == -268434335) {
						throw new Ncg2ModifiedDBFileInoException();
					} else if(errorCode == -268434331) {
						throw new Ncg2CorruptRODBException();
					} else {
						String errorMsg = Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode);
						RuntimeException exception = new RuntimeException(
															"Failed to initialize NCG Library.\n" +
															"ErrorCode:" + Integer.toHexString(errorCode) + "\n" +
															"ErrorMsg : " + errorMsg);
						if(mExceptionalEventListener != null) {
							mExceptionalEventListener.logException(exception);
						}
						throw exception;
					}
				}

				// A model string that contains one of the listed codes switches the core's HTTP
				// handling into its low-performance mode.
				if(checkLowPerfermenceDevice(manufacturer)) {
					this.mNcgCore.HTTP_SetLowPerfermenceDevice(true);
				}
			}

			// The web server is built only after the core initialised successfully, because it is
			// handed that core.
			this.mNcgLocalWebServer = new Ncg2LocalWebServerImpl(this.mNcgCore, this.mContext);
			this.mNcgLocalWebServer.startWebserver();

			// Turns logging back on for every init, even if disableLog was called earlier.
			enableLog();

			// Passes 0 to both native switches.
			this.mNcgCore.enableParsedXMLLog(0);
			this.mNcgCore.enableSeucreDeviceID(0);

			mOfflineSupportPolicy = policy;

			// Must be set before the task starts, because doInBackground calls updateSecureTime
			// only when this flag is true.
			mIsInitialized = true;

			// Only one setup task at a time; onPostExecute clears the reference once the timer is
			// scheduled.
			if(mSetupSecureClockTask == null)
			{
				mSetupSecureClockTask = new SetupSecureClockTask();
				// From HONEYCOMB on, executeOnExecutor uses the thread pool, so this task is not
				// queued behind other serial AsyncTasks.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					mSetupSecureClockTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					mSetupSecureClockTask.execute();
				}
			}

			logMsg("NCG_Init() --");

		} catch (SecurityException ex) {

			if(mExceptionalEventListener != null) {
				mExceptionalEventListener.logException(ex);
			}
			throw new Ncg2ReadPhoneStateException();


		} catch (Ncg2Exception ex) {

			if (mExceptionalEventListener != null) {
				mExceptionalEventListener.logException(ex);
			}
			throw ex;

		}catch (Exception ex){
			if (mExceptionalEventListener != null) {
				mExceptionalEventListener.logException(ex);
			}
			throw new Ncg2Exception("[NCG2SDK] init() : unknown error : "+ex.getMessage());
		}

		// Reached only when the try completed, because every catch rethrows.
		HdmiDetector.getInstance().init(mContext);
	}

	/**
	 * Substring match on the model string, so any model text containing one of the listed codes
	 * returns true.
	 */
	private boolean checkLowPerfermenceDevice(String deviceInfo){
		String[] lowPerformanceDeviceList = { "IM-A870", "IM-A830"};

		for(int i = 0; i < lowPerformanceDeviceList.length; ++i) {
			if (deviceInfo.contains(lowPerformanceDeviceList[i])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Runs the native secure-time setup and app-ID check for this package, using the offline
	 * policy code, the execution-count limit and the server URL. It has no init check and relies
	 * on init having set mOfflineSupportPolicy, mNcgCore and mContext. It is called by the secure
	 * clock task and after a successful DH license download.
	 */
	@Override
	public void updateSecureTime() throws
			Ncg2DetectedDeviceTimeModifiedException,
			Ncg2OfflineNotSupportedException,
			Ncg2NotAuthorizedAppID,
			Ncg2Exception {

		int offlineSupportPolicy = mOfflineSupportPolicy.getPolicyCode();
		int result = mNcgCore.initSecureTimeAndCheckAppID(
				mContext.getPackageName(),
				offlineSupportPolicy,
				mCountOfExecutionLimit,
				System.getProperty("ncg.secureTimeServerUrl", SECURE_TIME_SERVER_URL),
				mHttpRequestAdaptor
		);

		// 0 is success; two codes mean a modified device clock, and one each means offline use is
		// not supported or the app ID is not authorised. Anything else throws a generic
		// Ncg2Exception with the code.
		switch(result){
		case 0:
			break;
		case -268434362:
		case -268433663:
			throw new Ncg2DetectedDeviceTimeModifiedException();
		case -268433664:
			throw new Ncg2OfflineNotSupportedException();
		case -268433662:
			throw new Ncg2NotAuthorizedAppID();
		default:
			throw new Ncg2Exception("initSecureClock() failed!"
					+ Ncg2CoreErrorCode.getErrorMsgFromErrCode(result), result);
		}
	}

	/**
	 * Stops the web server and timer, clears the core unless the secure clock task is still
	 * running, releases the HDMI and screen recorder detectors, and marks the agent uninitialised.
	 * It does nothing when init never succeeded.
	 */
	@Override
    public void release()
    {
        logMsg("NCG_Clear() ++");

        // Captured at the start; when the secure clock task is mid-run, the core is not cleared,
        // so the background updateSecureTime call is not left using a cleared core.
        boolean ishold = mIsRunningSecureTimeUpdateTask;

        if(mIsInitialized)
        {

            if(mNcgLocalWebServer != null)
            {
                mNcgLocalWebServer.stopWebserver();
            }

            // Shares a lock with the timer task's run. Cancelling and nulling mTask here means a
            // run already waiting on the lock finds mTask changed and skips its write.
            synchronized (this) {
                if(mTimer != null){
                    mTimer.cancel();
                    mTimer = null;
                    mTask = null;
                }
            }

            if(mNcgCore != null && !ishold)
            {
                mNcgCore.clear();
            }

            logMsg("NCG_Clear() --");

            try{
                HdmiDetector.getInstance().release();
            }catch(Exception e){
                e.printStackTrace();
            }

            // mNcgCore is left non-null, so methods guarded only by a null check still pass after
            // release.
            mIsInitialized = false;

            ScreenRecorderDetector.getInstance().release();
        }
    }

	/**
	 * The native call returns its text through a one-element array. The network error code becomes
	 * Ncg2HttpException with code -1 and is not sent to the listener; any other non-zero code
	 * becomes a reported Ncg2Exception.
	 */
	@Override
	public String downloadAndDecryptByNcgSdkPrivateKey(String path)
			throws Ncg2Exception, Ncg2HttpException
	{
		if (this.mNcgCore == null) {
			throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
		}

		String[] cipherText = new String[1];
		int errorCode = this.mNcgCore.downloadAndDecryptByNcgSdkPrivateKey(path, mHttpRequestAdaptor, cipherText);
		if(errorCode == -268435192){
			String errMsg = Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode);
			throw new Ncg2HttpException(path, "Failed to send a custom request : " + errMsg, -1);
		} else if (errorCode != 0) {
			String errMsg = Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode);
			Ncg2Exception exception = new Ncg2Exception(
					"Failed to send a custom request : " + errMsg, errorCode);
			if (this.mExceptionalEventListener != null) {
				this.mExceptionalEventListener.logException(exception);
			}
			throw exception;
		}

		return cipherText[0];
	}

	/**
	 * Sends customInput to path through the core and returns the plain response. A server error
	 * code pulls the core's last server code, message, and raw and plain request and response data
	 * into Ncg2ServerResponseErrorException. The network code becomes Ncg2HttpException, and other
	 * failures become Ncg2Exception.
	 */
	@Override
	public String sendCustomChannelRequest(String path, String customInput)
			throws Ncg2Exception, Ncg2HttpException
	{
		if (this.mNcgCore == null) {
			throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
		}

		String[] resultPlainData = new String[1];
		int errorCode = this.mNcgCore.sendCustomChannelRequest(path, customInput, mHttpRequestAdaptor, resultPlainData);
		if (errorCode == -268427261) {
			int lastErrorCode = this.mNcgCore.getLastServerErrorCode();
			String lastErrorMsg = this.mNcgCore.getLastServerErrorMsg();
			String lastRequestRowData = this.mNcgCore.getLastRequestRowData();
			String lastRequestPlainData = this.mNcgCore.getLastRequestPlainData();
			String lastResonseRowData = this.mNcgCore.getLastResponseRowData();

			String logMsg = String.format("[PKI] Failed to send a custom request. ErrorCode: [%d], ErrorMsg: [%s] ", lastErrorCode, lastErrorMsg);

			Ncg2ServerResponseErrorException exception = new Ncg2ServerResponseErrorException(
					logMsg,
					lastErrorCode, lastErrorMsg, lastRequestRowData, lastRequestPlainData, lastResonseRowData);

			if (this.mExceptionalEventListener != null) {
				this.mExceptionalEventListener.logException(exception);
			}

			throw exception;
		} else if(errorCode == -268435192){
			String errMsg = Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode);
			throw new Ncg2HttpException(path, "Failed to send a custom request : " + errMsg, -1);
		} else if (errorCode != 0) {
			String errMsg = Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode);
			Ncg2Exception exception = new Ncg2Exception(
					"Failed to send a custom request : " + errMsg, errorCode);
			if (this.mExceptionalEventListener != null) {
				this.mExceptionalEventListener.logException(exception);
			}
			throw exception;
		}

		return resultPlainData[0];
	}

	/**
	 * Paths containing ".m3u8" anywhere, query string included, are judged by the playlist's key
	 * file. Other paths go to the local-file or remote-header check, depending on Util.isHttp.
	 */
	@Override
	public boolean isNcgContent(String path) throws Ncg2HttpException,
			Ncg2Exception
	{
		if (this.mNcgCore == null) {
			throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
		}

		boolean result = false;
		if(path.indexOf(".m3u8") != -1) {
			M3U8KeyFileExtractor extractor = new M3U8KeyFileExtractor();
			try {
                extractor.doExtract(path);
            } catch (IOException e) {
                e.printStackTrace();
				throw new Ncg2Exception(e);
            }

			result = extractor.isNcgContent();
		} else {
			boolean isRemoteFile = Util.isHttp(path);
			result = isNCGContent(path, isRemoteFile);
		}

		return result;
	}

	/**
	 * The native check returns 1 for true; any other value is false.
	 */
	@Override
    public boolean isPallyconFile(String path) throws Ncg2Exception
    {
		if (this.mNcgCore == null) {
			throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
		}

        return this.mNcgCore.isPallyconFile(path) == 1;
    }

	@Override
	public boolean isInitialized() {
		return mIsInitialized;
	}

	/**
	 * Returns false without a license lookup for non-NCG content, and false for any validation
	 * result other than ValidLicense. Exceptions from checkLicenseValid propagate.
	 */
	@Override
	public boolean isLicenseValid(String path) throws Ncg2Exception
	{
		boolean retval = false;

		if (isNCGContent(path, Util.isHttp(path))) {

			LicenseValidation valid = checkLicenseValid(path);
			if(valid == LicenseValidation.ValidLicense){
				retval = true;
			}
		}
		return retval;
	}

	/**
	 * Uses an empty site ID and a non-temporary license.
	 */
	@Override
	public void acquireLicenseByCID(String cid, String userID, String orderID,
			String licenseType)
		throws Ncg2ServerResponseErrorException, Ncg2Exception
	{
		acquireLicenseByCID(cid, userID, "", orderID, licenseType, false);
	}

	@Override
	public void acquireLicenseByCID(String cid, String userID, String sid,
			String orderID, String licenseType)
		throws Ncg2ServerResponseErrorException, Ncg2Exception
	{
		acquireLicenseByCID(cid, userID, sid, orderID, licenseType, false);
	}

	/**
	 * Picks the channel for licenseType, defaulting to PKI, and falls back to DH when PKI reports
	 * it is not supported. It records the chosen channel and then maps the error code to an
	 * exception. On DH success, secure time is refreshed, and an exception from that refresh
	 * reaches the caller even though the license was saved.
	 */
	@Override
	public void acquireLicenseByCID(String cid, String userID, String sid,
			String orderID, String licenseType, boolean isTemporary)
		throws Ncg2ServerResponseErrorException, Ncg2HttpException,
		Ncg2Exception
	{
		if (this.mNcgCore == null) {
			throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
		}

		String scType = "PKI";
		int errorCode;

		// A cached entry selects the channel directly; otherwise PKI is tried first.
		boolean isContainedInList = mAcquisitionUrlToScType.containsKey(licenseType);
		if (isContainedInList == false) {
			scType = "PKI";
		} else {
			scType = (String) mAcquisitionUrlToScType.get(licenseType);
		}

		if (scType.compareTo("DH") == 0) {
			DHLicenseDownloader license = new DHLicenseDownloader(cid, userID, orderID, licenseType, isTemporary);
			errorCode = license.acquireLicense();

			if(errorCode == 0){
				updateSecureTime();
			}
		} else if (scType.compareTo("PKI") == 0) {
			errorCode = this.mNcgCore.downloadLicense(userID, cid, sid, orderID, this.mContext.getPackageName(), licenseType, isTemporary, mHttpRequestAdaptor);

			// the server does not support PKI, fall back to DH
			if (errorCode == -268427260) {
				scType = "DH";
				DHLicenseDownloader license = new DHLicenseDownloader(cid, userID, orderID, licenseType, isTemporary);
				errorCode = license.acquireLicense();

				if (errorCode == 0) {
					updateSecureTime();
				}
			}
		} else {
			// Only reachable if the map holds a value other than "PKI" or "DH".
			RuntimeException exception = new RuntimeException("Unknown secure channel method [" + scType + "]");
			if (this.mExceptionalEventListener != null) {
				this.mExceptionalEventListener.logException(exception);
			}
			throw exception;
		}

		// Recorded only the first time. After a PKI attempt falls back, "DH" is stored for that
		// URL, so the next call skips PKI.
		if (!isContainedInList) {
			this.mAcquisitionUrlToScType.put(licenseType, scType);
		}

		// Read before the error mapping because every failure message below includes it.
		String errorDetailMsg = this.mNcgCore.getLastErrorMsg();

		// The network code from either channel becomes Ncg2HttpException with code -1, and the
		// message includes the OS release.
		if (errorCode == -268435192){
			String errMsg = Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode);

			String logMsg = String.format("Network error occurred.\n" +
					"Failed to acquire ncg license.\n" +
					"ErrorMsg: [%s]\n" +
					"Native Error Msg : [%s]\n" +
					"Android OS Version : [%s]\n",
					errMsg, errorDetailMsg, android.os.Build.VERSION.RELEASE);

			throw new Ncg2HttpException(licenseType, logMsg, -1);

		} else if(errorCode == -268427261){
			int lastErrorCode = this.mNcgCore.getLastServerErrorCode();
			String lastErrorMsg = this.mNcgCore.getLastServerErrorMsg();
			String lastRequestRawData = this.mNcgCore.getLastRequestRowData();
			String lastRequestPlainData = this.mNcgCore.getLastRequestPlainData();
			String lastResponseRawData = this.mNcgCore.getLastResponseRowData();

			String logMsg = String.format("[PKI] Failed to acquire ncg license. ErrorCode: [%d], ErrorMsg: [%s], lastErrorMsg : [%s] " +
									   	  "\nRequest Data : [%s]\n\nRequest Row Data : [%s]\n\nResponse Row Data : [%s]\n\n"
									   	  ,lastErrorCode, lastErrorMsg, errorDetailMsg, lastRequestPlainData, lastRequestRawData, lastResponseRawData);

			Ncg2ServerResponseErrorException exception = new Ncg2ServerResponseErrorException(logMsg, lastErrorCode, lastErrorMsg, lastRequestRawData, lastRequestPlainData, lastResponseRawData);
			if(mExceptionalEventListener != null) {
				mExceptionalEventListener.logException(exception);
			}
			throw exception;

		} else if ((errorCode == -268427264)
				|| (errorCode == -268427263)) {
			String errMsg = Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode);

			String logMsg = String.format("Failed to acquire ncg license.\n" +
					"ErrorMsg: [%s]\n" +
					"Native Error Msg : [%s]\n" +
					"Android OS Version : [%s]\n" +
					"SDCard Path : [%s]\n",
					errMsg, errorDetailMsg, android.os.Build.VERSION.RELEASE, Environment.getExternalStorageDirectory().getAbsolutePath());

			Ncg2Exception exception = new Ncg2Exception(logMsg);
			if (mExceptionalEventListener != null) {
				mExceptionalEventListener.logException(exception);
			}
			throw exception;
		} else {
			// For DH, codes from 1000 to 9999 come from the response's result attribute and are
			// treated as server errors. For example, result="3004" makes sendRequest return 3004,
			// which is thrown with mLicenseResult as its message. Any other non-zero code becomes
			// a generic Ncg2Exception.
			if (errorCode != 0) {

				if ((scType.compareTo("DH") == 0)
						&& (isLicenseServerResponseErrorCode(errorCode))) {
					String logMsg = String.format("[DH] Failed to acquire ncg license. ErrorCode: [%d], ErrorMsg: [%s] ", errorCode, mLicenseResult);

					Ncg2ServerResponseErrorException exception = new Ncg2ServerResponseErrorException(logMsg, errorCode, mLicenseResult);
					if (this.mExceptionalEventListener != null) {
						this.mExceptionalEventListener.logException(exception);
					}
					throw exception;
				} else {
					String errMsg = Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode);

					String logMsg = String.format("Failed to acquire ncg license by cid\n" +
							"ErrorMsg : [%s], LastError: [%s]",
							errMsg, errorDetailMsg);

					Ncg2Exception exception = new Ncg2Exception(logMsg, errorCode);
					if (this.mExceptionalEventListener != null) {
						this.mExceptionalEventListener.logException(exception);
					}
					throw exception;
				}
			}
		}
	}

	@Override
	public void acquireLicenseByPath(String path, String userID, String orderID)
			throws Ncg2Exception
	{
		acquireLicenseByPath(path, userID, orderID, false);
	}

	/**
	 * Reads the content ID, site ID and acquisition URL from the file header and passes the URL as
	 * licenseType, so the channel cache is keyed per URL.
	 */
	@Override
	public void acquireLicenseByPath(String path, String userID,
			String orderID, boolean isTemporary)
			throws Ncg2ServerResponseErrorException, Ncg2HttpException,
			Ncg2Exception
	{
		if (this.mNcgCore == null) {
			throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
		}

		HeaderInformation header = getHeaderInfo(path);
		acquireLicenseByCID(header.contentID, userID, header.siteID, orderID, header.acquisitionURL, isTemporary);
	}

	/**
	 * Returns the text between the last "<cid>" and the last "</cid>" in the first 1024 bytes of
	 * the file, or "" if there is no tag or nothing could be read.
	 */
	public String getCid(String path)throws Ncg2HttpException,
			Ncg2Exception{
		String cid = "";

		String mHeader = Util.readFile(path, 1024);
		if (mHeader == null) {
			return cid;
		}

		int index = mHeader.lastIndexOf("<cid>");
		if (index != -1){
			int index_end = mHeader.lastIndexOf("</cid>");
			// Requires the closing tag to start at or after the text begins. For "<cid>ABC</cid>",
			// index is 0 and index_end is 8, giving substring(5, 8) = "ABC".
			if (index_end >= index + 5) {
				cid = mHeader.substring(index + 5, index_end);
			}
		}

		return cid;
	}

	/**
	 * Also called at the end of every init, so logging is on after each init.
	 */
	@Override
	public void enableLog()
	{
		if (this.mNcgCore == null) {
			throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
		}
        this.mIsLogEnabled = true;
		this.mNcgCore.enableLog(1);
        LogcatProcess.enableLogcat();

	}

	@Override
	public void disableLog()
	{
		if (this.mNcgCore == null) {
			throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
		}
        this.mIsLogEnabled = false;
        this.mNcgCore.enableLog(0);
        LogcatProcess.disableLogcat();
	}

	/**
	 * Only affects the next init, since mUseKeyStore is read there.
	 */
	@Override
	public void enableDirectlyDeviceID()
	{
		mUseKeyStore = false;
	}

	@Override
	public void removeLicenseByCID(String cid) throws Ncg2Exception
	{
		removeLicenseByCID(cid, "");
	}

	/**
	 * Two specific native codes are ignored along with 0, so only other failures throw.
	 */
	@Override
	public void removeLicenseByCID(String cid, String sid) throws Ncg2Exception
	{
		if (this.mNcgCore == null) {
			throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
		}

		int errorCode = this.mNcgCore.LicMgr_RemoveContentsLicense(cid, sid);
		if ((errorCode != -268433887) && (errorCode != -268433886)) {

			if (errorCode != 0) {
				String errMsg = Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode);
				throw new Ncg2Exception("Failed to remove content license." + errMsg, errorCode);
			}
		}
	}

	/**
	 * Reads the content and site IDs from the file header and removes that license under the same
	 * error rule as removeLicenseByCID.
	 */
	@Override
	public void removeLicenseByPath(String path) throws Ncg2Exception
	{
		if (this.mNcgCore == null) {
			throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
		}

		HeaderInformation info = getHeaderInfo(path);

		int errorCode = this.mNcgCore.LicMgr_RemoveContentsLicense(info.contentID, info.siteID);
		if ((errorCode != -268433887) && (errorCode != -268433886))
		{
			if (errorCode != 0) {
				String errMsg = Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode);
				throw new Ncg2Exception("Failed to remove content license." + errMsg, errorCode);
			}
		}
	}

	@Override
	public void removeRODBFile(Context context) {
		removeRODBFile(context, null);
	}

	/**
	 * Logs instead of throwing when init has not run. A null folder means the app files dir.
	 */
	@Override
	public void removeRODBFile(Context context, String databaseFolderPath) {
		if (this.mNcgCore == null) {
			Log.d(TAG, "You must call Ncg2Agent.init() method first.");
			return;
		}


		String dbFolderPath = databaseFolderPath;

		if (dbFolderPath == null) {
			dbFolderPath = context.getFilesDir().getAbsolutePath();
		}

		this.mNcgCore.LicMgr_RemoveRODBFile(dbFolderPath);
	}

	/**
	 * Deletes every stored license, then three files in the app files dir. File.delete returns
	 * false rather than throwing when a file is missing, and any other failure is swallowed.
	 */
	@Override
	public void removeLicenseAllCID()
	{
		if (this.mNcgCore == null) {
			throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
		}

		this.mNcgCore.LicMgr_DeleteAllContentsLicense();
		try
		{
			File file = new File(this.mContext.getFilesDir(), ".ncg_cid.sys");
			file.delete();
		}
		catch (Exception localException)
		{
		}
		try
		{
			File file = new File(this.mContext.getFilesDir(), ".ncg_sid.sys");
			file.delete();
		}
		catch (Exception localException1)
		{
		}
		try
		{
			File file = new File(this.mContext.getFilesDir(), ".ncg_crt.sys");
			file.delete();
		}
		catch (Exception localException2)
		{
		}
	}

	@Override
	public void removeAllTemporaryLicense()
	{
		if (this.mNcgCore == null) {
			throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
		}
		this.mNcgCore.LicMgr_RemoveAllTemporaryLicense();
	}

	/**
	 * Validates first and returns early with only licenseValidation set when no license exists.
	 * Otherwise it fills dates, duration, counts, verification method and the comma-separated
	 * option fields from the native info.
	 */
	@Override
	public LicenseInformation getLicenseInfoByCID(String cid, String sid)
		throws Ncg2InvalidLicenseException, Ncg2Exception
	{
		if ((cid == null) || (cid.length() == 0)) {
			throw new java.security.InvalidParameterException();
		}

		// The date arrays are one longer than the 20-byte native buffers, so at least the last
		// char stays '\0'. trim strips all chars up to U+0020, including that padding.
		char[] start_date = new char[21];
		char[] play_limit_date = new char[21];
		int[] play_verification_method = new int[1];
		long[] period_limit_date = new long[1];
		long[] play_total_count = new long[1];
		long[] play_remain_count = new long[1];
		char[] option = new char[256];
		option[0] = 0;

		LicenseInformation licInfo = new LicenseInformation();

		licInfo.licenseValidation = checkLicenseValidByCidInternal(cid, sid);

		if (licInfo.licenseValidation == LicenseValidation.NotExistLicense) {
			return licInfo;
		}

		getLicenseInfoExByCID(cid, sid, start_date, play_limit_date, play_verification_method, period_limit_date, play_total_count, play_remain_count, option);

		licInfo.playStartDate = String.valueOf(start_date).trim();
		licInfo.playEndDate = String.valueOf(play_limit_date).trim();
		// Native longs are narrowed to int.
		licInfo.playDurationHour = (int) period_limit_date[0];
		licInfo.playTotalCount = ((int) play_total_count[0]);
		licInfo.playRemainCount = ((int) play_remain_count[0]);

		// Native 1 means online, 0 means offline, and any other value is reported as
		// "(undefined)".
		if (play_verification_method[0] == 1) {
			licInfo.playVerificationMethod = "online";
		} else if (play_verification_method[0] == 0) {
			licInfo.playVerificationMethod = "offline";
		} else {
			licInfo.playVerificationMethod = "(undefined)";
		}

		// Fields 0, 5 and 7 become 'a' when 1 and 'd' otherwise; fields 1 to 4 and 6 are stored as
		// integers. An empty option buffer leaves all these fields at their defaults.
		if (option[0] != 0) {
			String[] options = new String(option).split(",");

			if (Integer.valueOf(options[0]).intValue() == 1) {
				licInfo.opt_externalDisplay = 'a';
			} else {
				licInfo.opt_externalDisplay = 'd';
			}
			licInfo.opt_aps = Integer.valueOf(options[1]);
			licInfo.opt_cgms_a = Integer.valueOf(options[2]);
			licInfo.opt_cavendish = Integer.valueOf(options[3]);
			licInfo.opt_hdcp = Integer.valueOf(options[4]);

			if (Integer.valueOf(options[5]).intValue() == 1) {
				licInfo.abnormal_device = 'a';
			} else {
				licInfo.abnormal_device = 'd';
			}

			licInfo.abd_sendreport = Integer.valueOf(options[6]);

			if (Integer.valueOf(options[7]).intValue() == 1) {
				licInfo.abd_externaldisplay = 'a';
			} else {
				licInfo.abd_externaldisplay = 'd';
			}
		}

		return licInfo;
	}

	@Override
	public LicenseInformation getLicenseInfo(String path)
		throws Ncg2InvalidLicenseException, Ncg2Exception,
		InvalidParameterException
	{
		if ((path == null) || (path.length() == 0)) {
			throw new java.security.InvalidParameterException();
		}

		HeaderInformation info = getHeaderInfo(path);

		return getLicenseInfoByCID(info.contentID, info.siteID);
	}

	/**
	 * A playlist path must resolve to NCG content, or Ncg2InvalidNcgFileException is thrown. Its
	 * key file's CID and site ID are validated; other paths use their own header.
	 */
	@Override
	public LicenseValidation checkLicenseValid(String path)
		throws Ncg2Exception, Ncg2HttpException
	{
		if(path.indexOf(".m3u8") != -1) {
			M3U8KeyFileExtractor extractor = new M3U8KeyFileExtractor();
			try {
                extractor.doExtract(path);
            } catch (IOException e) {
                e.printStackTrace();
                throw new Ncg2Exception(e);
            }

			if(!extractor.isNcgContent())
			{
				throw new Ncg2InvalidNcgFileException(path);
			}

			return checkLicenseValidByCID(extractor.getCID(), extractor.getSiteID());
		} else {
			HeaderInformation header = getHeaderInfo(path);
			return checkLicenseValidByCID(header.contentID, header.siteID);
		}
	}

	@Override
	public LicenseValidation checkLicenseValidByCID(String cid) throws Ncg2Exception
	{
		return checkLicenseValidByCID(cid, "");
	}

	/**
	 * Maps the core's validation code to a LicenseValidation value. Three codes all mean no
	 * license, and any code not listed throws Ncg2Exception after logging the code in hex.
	 */
	private LicenseValidation checkLicenseValidByCidInternal(String cid, String sid) throws Ncg2Exception {

		int errorCode = mNcgCore.checkLicenseValidationByCID(cid, sid);

		LicenseValidation validation = LicenseValidation.ValidLicense;

		switch (errorCode) {
			case 0:
				validation = LicenseValidation.ValidLicense;
				break;
			case -268435194:
				validation = LicenseValidation.RootedDeviceDisallowed;
				break;
			case -268435184:
				validation = LicenseValidation.OfflineNotSupported;
				break;
			case -268435191:
				validation = LicenseValidation.OfflineStatusTooLong;
				break;
			case -268434410:
			case -268434329:
			case -268433918:
				validation = LicenseValidation.NotExistLicense;
				break;
			case -268433903:
				validation = LicenseValidation.BeforeStartDate;
				break;
			case -268433902:
				validation = LicenseValidation.ExpiredLicense;
				break;
			case -268433901:
				validation = LicenseValidation.ExceededPlayCount;
				break;
			case -268433663:
				validation = LicenseValidation.DeviceTimeModified;
				break;
			case -268433662:
				validation = LicenseValidation.NotAuthorizedAppID;
				break;
			default:
				String logMsg = String.format("Failed to check license. cid(%s)\n" +
								"LicenseResultMessage : %s\n" +
								"Error Code : %s\n" +
								"Error Info : %s\n",
						cid, mLicenseResult, Integer.toHexString(errorCode), Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode));
				logMsg(logMsg);
				throw new Ncg2Exception(logMsg, errorCode);
		}

		return validation;
	}

	/**
	 * Checks run in order: an external display the license forbids, a known root app when the
	 * license disallows abnormal devices, a detected screen recorder, and finally the core's own
	 * validation. The first hit decides the result.
	 */
	@Override
	public LicenseValidation checkLicenseValidByCID(String cid, String sid)
		throws Ncg2Exception
	{
		if(!canExternalDisplayPlayByCID(cid, sid)) {
			return LicenseValidation.ExternalDeviceDisallowed;
		}

		if (this.mNcgCore == null) {
			throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
		}

		Ncg2Agent.LicenseInformation licInfo = getLicenseInfoByCID(cid, sid);

		// 100 is 'd', which getLicenseInfoByCID sets when option field 5 is not 1.
		if ( (licInfo != null) && (licInfo.abnormal_device == 100) && (checkRootingDevice()) ){
			return LicenseValidation.RootedDeviceDisallowed;
		}

		// The detected app's name and package are attached to the returned value as extra data.
		if(mIsEnabledScreenRecorderDetecting && ScreenRecorderDetector.getInstance().detect()){
			LicenseValidation validation = LicenseValidation.ScreenRecorderDetected;

			HashMap<String, String> extraData = new HashMap<String, String>();
			extraData.put("AppName", ScreenRecorderDetector.getInstance().getDetectedAppName());
			extraData.put("AppPackageName", ScreenRecorderDetector.getInstance().getDetectedAppPackageName());

			validation.setExtraData(extraData);
			return validation;
		}

		return checkLicenseValidByCidInternal(cid, sid);
	}

	// Looks for installed root-management apps.
	private boolean checkRootingDevice()
	{
		// getApplicationInfo throws NameNotFoundException for a package that is not installed, so
		// only an installed package sets result, and the loop stops at the first one found.
		boolean result = false;
		String[] packageCheck = { "com.noshufou.android.su", "com.thirdparty.superuser", "eu.chainfire.supersu",
				"eu.chainfire.supersu.pro", "com.koushikdutta.superuser", "com.zachspong.temprootremovejb", "com.ramdroid.appquarantine"};

		for (int i = 0; i < packageCheck.length; i++) {
			String pkgName = packageCheck[i];
			PackageManager pm = mContext.getPackageManager();

			try {
				ApplicationInfo info = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
				if (info != null) {
					result = true;
					break;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return result;
	}

	/**
	 * Parses the cid, sid, url, source, packdate tags and the encryption binding attribute from
	 * the first 1024 bytes of the file. Playlist paths are first redirected to their key URL. An
	 * unreadable file returns an object with default fields.
	 */
	@Override
	public HeaderInformation getHeaderInfo(String path) throws Ncg2Exception,
		Ncg2HttpException
	{
		if ((path == null) || (path.length() == 0)) {
			throw new java.security.InvalidParameterException();
		}

		HeaderInformation fileHeaderInfo = new HeaderInformation();
		String headerInfo = "";

		if(path.indexOf(".m3u8") != -1) {
			M3U8KeyFileExtractor extractor = new M3U8KeyFileExtractor();
			try {
				extractor.doExtract(path);
			} catch (IOException e) {
				e.printStackTrace();
				throw new Ncg2Exception(e);
			}

			// From here on path is the key file URL, so the header comes from the key file, not
			// the playlist.
			path = extractor.getKeyURL();
		}

		headerInfo = Util.readFile(path, 1024);
		if(headerInfo == null)
			return fileHeaderInfo;

		fileHeaderInfo.contentID = Util.parserTag(headerInfo, "cid");
		fileHeaderInfo.siteID = Util.parserTag(headerInfo, "sid");
		// A three-character site ID gets "<" appended, so "ABC" becomes "ABC<".
		if ((fileHeaderInfo.siteID != null) && (fileHeaderInfo.siteID.length() == 3)) {
			fileHeaderInfo.siteID += "<";
		}

		fileHeaderInfo.acquisitionURL = Util.parserTag(headerInfo, "url");
		fileHeaderInfo.serviceProvider = Util.parserTag(headerInfo, "source");
		fileHeaderInfo.packageDate = Util.parserTag(headerInfo, "packdate");
		fileHeaderInfo.binding = Util.parserAttr(headerInfo, "encryption",
				"binding");
		// Set to "" when missing, so setLicense can call compareToIgnoreCase on it.
		if (fileHeaderInfo.binding == null) {
			fileHeaderInfo.binding = "";
		}

		return fileHeaderInfo;
	}

	/**
	 * Null clears the adaptor. The adaptor is also published to the static JNI field, and pushed
	 * to the core only if init has already created it.
	 */
	@Override
	public void setHttpRequestCallback(HttpRequestCallback callback)
	{
		if (callback == null) {
			mHttpRequestAdaptor = null;
		} else {
			mHttpRequestAdaptor =  new HttpRequestCallbackAdaptor(callback);
		}

		HttpRequestJniCallback.mRegisteredCallback = mHttpRequestAdaptor;

		if(mNcgCore != null) {
			mNcgCore.setHttpRequestJniCallback(mHttpRequestAdaptor);
		}
	}

	@Override
	public HttpRequestCallback getHttpRequestCallback()
	{
		if (mHttpRequestAdaptor != null) {
			return mHttpRequestAdaptor.callback;
		}

		return null;
	}

	/**
	 * Returns a new, unopened file object on each call; open must be called before reading.
	 */
	@Override
	public NcgFile createNcgFile()
	{
		return new Ncg2AgentImpl.NcgFileImpl();
	}

	/**
	 * Computes a CID from each ID returned by the SD card checker plus the content size, and adds
	 * a binding license for the ID whose CID matches the file's. Throws
	 * SdcardIdNotMatchedException when none match.
	 */
	@Override
	public void addSdcardBindingLicense(String path) throws Ncg2Exception, SdcardIdNotMatchedException {
		if(mNcgCore == null) {
			throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
		}

		String[] userIds = mSdcardIdChecker.check();

		String refinedUserId = "";

		String cid = getCid(path);

		Ncg2Agent.NcgFile ncgFile = createNcgFile();
		int headerSize;
		try {
			// Opened without preparing a license, only to read the header size; the finally block
			// always releases the context.
			ncgFile.open(path, false);
			headerSize = ncgFile.getHeaderSize();
		} finally {
			ncgFile.close();
		}

		// Content size excludes the header. For example, a 1,000,000-byte file with a 512-byte
		// header gives 999,488.
		long contentSize = (new File(path)).length() - headerSize;

		// The loop does not break, so when several IDs match, the last one is used.
		for(int i = 0; i < userIds.length; ++i){
			String userId = new String(userIds[i]).toUpperCase();
			String cidFromId = mNcgCore.SDCARDBINDING_CreateCID(userId, contentSize);

			int compRet = cidFromId.compareToIgnoreCase(cid);
			if(compRet == 0){
				refinedUserId = userId;
			}
		}

		if (refinedUserId.length() == 0) {
			String message = String.format("CID(%s) is not matched with this device.", cid);
			throw new SdcardIdNotMatchedException(message);
		} else {
			mNcgCore.SDCARDBINDING_AddLicense(refinedUserId, contentSize);
		}

	}

	@Override
	public void setSdcardIdChecker(SDCardIdChecker checker) throws Ncg2Exception {
		mSdcardIdChecker = checker;
	}

	/**
	 * Like addSdcardBindingLicense, but for one given user ID. It is uppercased before the CID is
	 * computed, and a mismatch throws Ncg2Exception showing both CIDs.
	 */
	@Override
	public void processAfterDownload(String path, String userId) throws Ncg2Exception {
		if(mNcgCore == null) {
			throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
		}

        String cid = getCid(path);

		Ncg2Agent.NcgFile ncgFile = createNcgFile();
		int headerSize;
		try {
			ncgFile.open(path, false);
			headerSize = ncgFile.getHeaderSize();
		} finally {
			ncgFile.close();
		}

        long contentSize = (new File(path)).length() - headerSize;

        userId = new String(userId).toUpperCase();

        String cidFromId = mNcgCore.SDCARDBINDING_CreateCID(userId, contentSize);
		if(cidFromId.compareToIgnoreCase(cid) == 0){
            mNcgCore.SDCARDBINDING_AddLicense(userId, contentSize);
		} else {
			String logMsg = String.format("InputSeed(%s) is not matched with the CID(FromFile:[%s], FromRuntime:[%s]).", userId, cid, cidFromId);
			throw new Ncg2Exception(logMsg);
		}

	}

	/**
	 * Remote paths are checked on the fetched 2048-byte header, reusing the cached header when its
	 * URL matches. Local paths are checked by the core directly, and 1 means NCG content.
	 */
	private boolean isNCGContent(String path, boolean isRemoteFile) throws Ncg2HttpException
	{
		if (this.mNcgCore == null) {
			throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
		}

		if (isRemoteFile) {
			// only the first part of a remote file is fetched to check its header
			if (mNcgRemoteFileHeader == null || mNcgRemoteFileHeader.mNcgFileURL.compareTo(path) != 0) {
				mNcgRemoteFileHeader = getRemoteNCGFileHeader(path);
			}
			return this.mNcgCore.isNcgHeader(mNcgRemoteFileHeader.header) == 1;
		}

		return this.mNcgCore.isNcgFile(path) == 1;
	}


	/**
	 * Lifecycle is open, then prepare (automatic unless autoLicenseSet is false), then read, seek
	 * or tell, then close. mIsOpened and mIsPrepared gate the read methods, and a context of 0
	 * means no native handle.
	 */
	@SuppressWarnings("deprecation")
	private class NcgFileImpl implements NcgFile
	{
		private String	mNcgFilePath;
		private long	mNcgFileContext;
		private Ncg2Agent.HeaderInformation mNcgHeaderInfo;
		private boolean mIsPrepared;
		private boolean mIsOpened;

		NcgFileImpl()
		{
			this.mIsOpened = false;
		}

		/**
		 * The stream uses this file's context and flags, so closing the stream closes the file.
		 */
		@Override
		public java.io.InputStream getInputStream() throws Ncg2Exception
		{
			return new NcgInputStreamImpl();
		}

		private int openNcgFileForDecryption(String path)
		{
			if (Ncg2AgentImpl.this.mNcgCore == null) {
				throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
			}

			return Ncg2AgentImpl.this.mNcgCore.openAndVerifyFile(this.mNcgFileContext, path, 1);
		}

		@Override
		public void open(String path) throws Ncg2InvalidLicenseException,
			Ncg2InvalidNcgFileException, Ncg2Exception
		{
			open(path, true);
		}

		/**
		 * Allocates the native context, rejects non-NCG content, records the path here and in the
		 * shared mContentFilePath, and opens the file for decryption. It then prepares a license
		 * when asked. mIsOpened is set only after all of this succeeds, but the context stays
		 * allocated after a failure until close destroys it.
		 */
		@Override
		public void open(String path, boolean autoLicenseSet) throws
			Ncg2InvalidLicenseException, Ncg2InvalidNcgFileException, Ncg2Exception
		{
			this.mNcgFileContext = Ncg2AgentImpl.this.mNcgCore.createNcgFileContext();

			if (!Ncg2AgentImpl.this.isNcgContent(path)) {
				throw new Ncg2InvalidNcgFileException(path);
			}

			this.mNcgFilePath = path;
			Ncg2AgentImpl.this.mContentFilePath = path;

			int errorCode = openNcgFileForDecryption(path);
			if (errorCode != 0) {
				Ncg2Exception exception = new Ncg2Exception("NCG_OpenNCGFile() failed!"
						+ Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode), errorCode);
				if (Ncg2AgentImpl.this.mExceptionalEventListener != null) {
					Ncg2AgentImpl.this.mExceptionalEventListener.logException(exception);
				}
				throw exception;
			}

			if (autoLicenseSet) {
				prepare();
			}

			this.mIsOpened = true;
		}

		/**
		 * Loads the header once per object from mContentFilePath and applies the license. A
		 * non-zero code throws Ncg2InvalidLicenseException whose message includes the license
		 * info; an exception from that lookup replaces it.
		 */
		@Override
		public void prepare() throws Ncg2InvalidLicenseException, Ncg2InvalidNcgFileException, Ncg2Exception
		{
			if (this.mNcgHeaderInfo == null) {
				this.mNcgHeaderInfo = Ncg2AgentImpl.this.getHeaderInfo(Ncg2AgentImpl.this.mContentFilePath);
			}

			int errorCode = setLicense();

			if(errorCode != 0){
				String logMsg = String.format("Invalid License Path : [%s]\nError Info: %s", this.mNcgFilePath ,
						Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode));

				String errorMsg = Ncg2CoreErrorCode.getErrorMsgFromErrCode(errorCode)
						+ Ncg2AgentImpl.this.getLicenseInfoByCID(this.mNcgHeaderInfo.contentID, this.mNcgHeaderInfo.siteID)
						.toString();
				Ncg2InvalidLicenseException exception = new Ncg2InvalidLicenseException(logMsg, errorCode, this.mNcgHeaderInfo.contentID, Ncg2AgentImpl.this.mContentFilePath, errorMsg);

				if(Ncg2AgentImpl.this.mExceptionalEventListener != null) {
					Ncg2AgentImpl.this.mExceptionalEventListener.logException(exception);
				}
				throw exception;
			}

			this.mIsPrepared = true;
		}

		/**
		 * Safe to call repeatedly: the context is destroyed only while non-zero and then reset to
		 * 0.
		 */
		@Override
		public void close()
		{
			if (this.mNcgFileContext != 0) {
				Ncg2AgentImpl.this.mNcgCore.closeFile(this.mNcgFileContext);
				Ncg2AgentImpl.this.mNcgCore.destroyNcgFileContext(this.mNcgFileContext);
				this.mNcgFileContext = 0;
			}

			this.mIsOpened = false;
			this.mIsPrepared = false;
		}

		/**
		 * Decrypts up to bufferSize bytes into bufferSrc and returns the count the core reports
		 * through the one-element array.
		 */
		@Override
		public long read(byte[] bufferSrc, long bufferSize) throws Ncg2Exception
		{
			if (Ncg2AgentImpl.this.mNcgCore == null) {
				throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
			}

			if(!this.mIsOpened)
			{
				throw new IllegalStateException();
			}

			if(!this.mIsPrepared)
			{
				throw new IllegalStateException("Not Prepared");
			}

			long[] writeSize = new long[1];
			int error_code = Ncg2AgentImpl.this.mNcgCore.NcgFile_fread(this.mNcgFileContext, bufferSrc, bufferSize, writeSize);
			if (error_code != 0) {
				throw new Ncg2Exception("NCG_fread() failed!."
						+ Ncg2CoreErrorCode.getErrorMsgFromErrCode(error_code), error_code);
			}

			return writeSize[0];
		}

		@Override
		public void seek(long offset, SeekMethod whence) throws Ncg2Exception
		{
			if (Ncg2AgentImpl.this.mNcgCore == null) {
				throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
			}

			if(!this.mIsOpened)
			{
				throw new IllegalStateException();
			}

			if(!this.mIsPrepared)
			{
				throw new IllegalStateException("Not Prepared");
			}

			int offset_info;
			// Begin, Current and any other value are passed to the native seek as 0, 1 and 2.
			if (whence ==  SeekMethod.Begin) {
				offset_info = 0;
			} else if (whence == SeekMethod.Current) {
				offset_info = 1;
			} else {
				offset_info = 2;
			}

			int error_code = Ncg2AgentImpl.this.mNcgCore.NcgFile_fseek(this.mNcgFileContext, offset, offset_info);
			if (error_code != 0) {
				throw new Ncg2Exception("NCG_fseek() failed!."
						+ Ncg2CoreErrorCode.getErrorMsgFromErrCode(error_code), error_code);
			}
		}

		@Override
		public  long getCurrentFilePointer() throws Ncg2Exception
		{
			if (Ncg2AgentImpl.this.mNcgCore == null) {
				throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
			}

			if(!this.mIsOpened)
			{
				throw new IllegalStateException();
			}

			if(!this.mIsPrepared)
			{
				throw new IllegalStateException("Not Prepared");
			}

			// A negative position from the core is treated as failure.
			long curPointer = Ncg2AgentImpl.this.mNcgCore.NcgFile_ftell(this.mNcgFileContext);
			if (curPointer < 0)
			{
				throw new Ncg2Exception("NCG_ftell() failed!.");
			}

			return curPointer;
		}

		/**
		 * Has no state checks, so it works right after open(path, false), as
		 * addSdcardBindingLicense relies on.
		 */
		@Override
		public int getHeaderSize() throws Ncg2Exception
		{
			return (int)Ncg2AgentImpl.this.mNcgCore.getHeaderSize(this.mNcgFileContext);
		}

        @Override
        public int decreasePlayCount() {
            return Ncg2AgentImpl.this.mNcgCore.decreaseRemainPlayCount(this.mNcgFileContext);
        }

        /**
         * For local files whose header binding is "sdcard", at least one SD card ID must produce
         * the file's CID, or SdcardIdNotMatchedException is thrown. The core's license result is
         * then returned, with one specific code treated as success.
         */
        public int setLicense() throws SdcardIdNotMatchedException, Ncg2Exception {
            if (Ncg2AgentImpl.this.mNcgCore == null) {
                throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
            }

			if(!Util.isHttp(mContentFilePath)){
				String cid = getCid(Ncg2AgentImpl.this.mContentFilePath);
				HeaderInformation header = getHeaderInfo(Ncg2AgentImpl.this.mContentFilePath);

				if(header.binding.compareToIgnoreCase("sdcard") == 0){
					boolean exist_cid = false;
					String[] userIds = mSdcardIdChecker.check();

					for(String userId : userIds) {
						userId = userId.toUpperCase();
						long contentSize = (new File(Ncg2AgentImpl.this.mContentFilePath)).length() - mNcgCore.getHeaderSize(this.mNcgFileContext);
						String cidFromId = mNcgCore.SDCARDBINDING_CreateCID(userId, contentSize);
						int compRet = cidFromId.compareToIgnoreCase(cid);
						if(compRet == 0){
							exist_cid = true;
							break;
						}
					}

					if (exist_cid == false) {
						String msg = String.format("CID(%s) is not matched with this device.", cid);
						throw new SdcardIdNotMatchedException(msg);
					}

				}
			}

			int errorCode = Ncg2AgentImpl.this.mNcgCore.setLicense(this.mNcgFileContext);
			if(errorCode == -268433871) {
				errorCode = 0;
			}

			// license not yet started or already expired
			if(errorCode == -268433903 || errorCode == -268433902){
				// Logs the current secure time, which helps compare against the license dates.
				Log.e(TAG, "[NCG_SetLicense] Current GMT Time ["+ getCurrentSecureTime() +"]");
			}

			return errorCode;
        }

		private class NcgInputStreamImpl extends InputStream
		{
			@Override
			public void close() {
				NcgFileImpl.this.close();
			}

			@Override
			public long skip(long n) throws IOException
			{
				if (Ncg2AgentImpl.this.mNcgCore == null) {
					throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
				}
				if(!NcgFileImpl.this.mIsOpened)
				{
					throw new IllegalStateException();
				}

				if(!NcgFileImpl.this.mIsPrepared)
				{
					throw new IllegalStateException("Not Prepared");
				}

				// Negative skips are rejected with an IOException.
				if (n < 0L) {
					throw new IOException("파일 시작 앞으로 파일 포인터를 이동하려고 했습니다");
				}
				try {
					NcgFileImpl.this.seek(n, Ncg2Agent.NcgFile.SeekMethod.Current);
				} catch (Ncg2Exception e) {
					e.printStackTrace();
					throw new IOException(e.getMessage());
				}
				// Returns n as requested, not the distance the native seek actually moved.
				return n;
			}

			@Override
			public void reset() throws IOException
			{
				if (Ncg2AgentImpl.this.mNcgCore == null) {
					throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
				}

				if(!NcgFileImpl.this.mIsOpened)
				{
					throw new IllegalStateException();
				}

				if(!NcgFileImpl.this.mIsPrepared)
				{
					throw new IllegalStateException("Not Prepared");
				}

				// markSupported is always false here, so after the state checks reset always
				// throws.
				if (!markSupported()) {
					throw new IOException("mark/reset not supported");
				}
			}

			/**
			 * Reports the remaining decrypted bytes, capped at 10240. For contentSize 50000 at
			 * position 45000, it returns 5000.
			 */
			@Override
			public int available() throws IOException
			{
				long contentSize = Ncg2AgentImpl.this.mNcgCore.getContentSize(NcgFileImpl.this.mNcgFileContext);
				try {
					long pos = NcgFileImpl.this.getCurrentFilePointer();
					long remainSize = contentSize - pos;
					if (remainSize >= 10240L) {
						return 10240;
					}
					return (int)remainSize;
				} catch (Ncg2Exception e) {
					e.printStackTrace();
					throw new IOException(e.getMessage());
				}
			}

			public void mark(int readlimit) {}

			@Override
			public boolean markSupported()
			{
				return false;
			}

			/**
			 * Reads one byte through a 1024-byte scratch buffer and masks it to 0..255, so a byte
			 * of -1 returns 255. End of content returns -1.
			 */
			@Override
			public int read() throws IOException
			{
				byte[] buff = new byte[1024];
				long count;
				try {
					count = NcgFileImpl.this.read(buff, 1L);
				} catch (Ncg2Exception e) {
					e.printStackTrace();
					throw new IOException(e.getMessage());
				}
				if (count <= 0) {
					return -1;
				}
				return buff[0] & 0xFF;
			}

			public int read(byte[] b) throws IOException
			{
				return read(b, 0, b.length);
			}

			/**
			 * Decrypts into a scratch buffer the size of b, then copies len bytes into b starting
			 * at off. For b of 200 with off 10 and len 100, it fills b[10..109]. It returns -1
			 * only when nothing was read and len is positive.
			 */
			public int read(byte[] b, int off, int len) throws IOException
			{
				if (b.length < off + len) {
					throw new IndexOutOfBoundsException("Too long length");
				}

				byte[] readbuff = new byte[b.length];
				long count = 0L;
				try {
					count = NcgFileImpl.this.read(readbuff, len);
				} catch (Ncg2Exception e) {
					e.printStackTrace();

					throw new IOException(e.getMessage());
				}

				for (int i = 0; i < len; i++) {
					if (off + i >= off + len) {
						break;
					}
					b[(off + i)] = readbuff[i];
				}
				if (count == 0 && len > 0) {
					return -1;
				}
				return (int)count;
			}
		}

	}

	/**
	 * Frame 0 is this method and frame 1 is logMsg, so depth 2 names logMsg's caller. A fully
	 * qualified name such as "com.privofen.ncg2.Ncg2AgentImpl" is shortened to "Ncg2AgentImpl".
	 */
	private String getStackDebugInfo(int depth)
	{
		String className = new Throwable().getStackTrace()[depth].getClassName();
		if (className != null)
		{
			String[] array = className.split("\\.");
			if (array != null && array.length > 1 ) {
				className = array[array.length - 1];
			}
		}
		else {
			className = String.format("%s:%s[%s]",
					className,
					new java.lang.Exception().getStackTrace()[depth].getMethodName(),
					new Throwable().getStackTrace()[depth].getLineNumber());
		}

		return className;
	}

	protected void logMsg(String logMsg)
	{
		if (this.mIsLogEnabled) {
			Log.i(TAG, getStackDebugInfo(2) + "NA]: " + logMsg);
		}
	}

	/**
	 * Appends the code in hex, so -1 prints as ": ffffffff".
	 */
	private void logMsg(String logMsg, int errorCode)
	{
		if (mIsLogEnabled) {
			Log.i(TAG, getStackDebugInfo(2) + "NA]: " + logMsg +
                    String.format(": %x", errorCode));
		}
	}

	private boolean isFailed(int errorCode)
	{
		return errorCode != 0;
	}

	/**
	 * Copies the native byte buffers into the caller's char arrays, but only when their first byte
	 * is non-zero, so empty fields stay zeroed. A native failure is only logged, and the caller
	 * still proceeds with whatever was filled.
	 */
	private int getLicenseInfoExByCID(String cid, String sid,
			char[] start_date, char[] play_limit_date,
			int[] play_verification_method, long[] period_limit_date,
			long[] play_total_count, long[] play_remain_count, char[] option)
	{
		if (this.mNcgCore == null) {
			throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
		}

		byte[] start_date_byte = new byte[20];
		byte[] play_limit_date_byte = new byte[20];
		byte[] option_byte = new byte[256];

		int errorCode = this.mNcgCore.getLicenseInfoExByCID(
			cid, sid, start_date_byte, play_limit_date_byte, play_verification_method,
			period_limit_date, play_total_count, play_remain_count, option_byte);
		if (isFailed(errorCode)) {
			logMsg("NCG_GetLicenseInfo()", errorCode);
		}

		int buf_length = start_date_byte.length;
		if (start_date_byte[0] != 0) {
			for (int i = 0; i < buf_length; i++) {
				start_date[i] = ((char)start_date_byte[i]);
			}
		}

		buf_length = play_limit_date_byte.length;
		if (play_limit_date_byte[0] != 0) {
			for (int i = 0; i < buf_length; i++) {
				play_limit_date[i] = ((char)play_limit_date_byte[i]);
			}
		}

		// A null option array skips the option copy.
		if (option == null) {
			return errorCode;
		}

		buf_length = option_byte.length;
		if (option_byte[0] != 0) {
			for (int i = 0; i < buf_length; i++) {
				option[i] = ((char)option_byte[i]);
			}
		}

		return errorCode;
	}

	/**
	 * Codes from 1000 to 9999 are server result codes returned by the DH response.
	 */
	private boolean isLicenseServerResponseErrorCode(int errorCode)
	{
		return (errorCode >= 1000) && (errorCode <= 9999);
	}

	/**
	 * Clears existing headers first, so the given map replaces the whole custom header set.
	 */
	void setHttpCustomHeader(Map<String, String> headers)
    {
        if (mNcgCore == null) {
            throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
        }

        clearCustomHeader();

        for (String key : headers.keySet()) {

            String value = headers.get(key);
            mNcgCore.addHttpCustomHeader(key, value);
        }
    }

	protected void clearCustomHeader()
	{
		if (mNcgCore == null) {
			throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
		}

		mNcgCore.clearHttpCustomHeader();
	}

	/**
	 * Playback on an external display is blocked only while one is connected and the license
	 * forbids it.
	 */
	boolean canExternalDisplayPlayByCID(String cid, String sid){
		if( WDHC.getInstance().isConnected() && sholdThisContentPreventExternalDisplay(cid, sid) ) {
			return false;
		}

		return true;
	}

	/**
	 * opt_externalDisplay and abd_externaldisplay are 'a' (97) or 'd' (100). 'd' on the first
	 * always blocks, and 'd' on the second blocks only on a rooted device. A failed license lookup
	 * returns false, allowing playback.
	 */
	boolean sholdThisContentPreventExternalDisplay(String cid, String sid) {
		int mExternalDisplay = 0;
		int mAbExternalDisplay = 0;
		try{
			LicenseInformation licInfo = getLicenseInfoByCID(cid, sid);
			mExternalDisplay = licInfo.opt_externalDisplay;
			mAbExternalDisplay = licInfo.abd_externaldisplay;

		} catch(Ncg2Exception e) {
			return false;
		}

		logMsg(String.format("mExternalDisplay = %d,%d,%d", mExternalDisplay, 100, 97));

		return mExternalDisplay == 100 || (mAbExternalDisplay == 100 && isDeviceRooted());
	}

	@Override
	public String getSecureDeviceID()
	{
		return this.mDeviceID;
	}

	@Override
	public String getCurrentSecureTime() {
		if (this.mNcgCore == null) {
			throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
		}

		return this.mNcgCore.getCurrentSecureTime();
	}

	@Override
	public Ncg2LocalWebServer getLocalWebServer()
	{
		return this.mNcgLocalWebServer;
	}

	/**
	 * Opening with autoLicenseSet true means the license must apply before the count is decreased;
	 * the file is closed even if either step throws.
	 */
	@Override
	public void decreasePlayCount(String path) throws Ncg2HttpException, Ncg2Exception
    {
		NcgFile file = createNcgFile();

		try {
			file.open(path, true);

			file.decreasePlayCount();
		} finally {
			file.close();
		}
    }

	/**
	 * A non-zero native result counts as rooted.
	 */
	public boolean isDeviceRooted()
    {
	    boolean ret = true;
	    if(mNcgCore.isDeviceRooted() == 0){
            logMsg("isDeviceRooted() : false");
            ret = false;
        } else {
            logMsg("isDeviceRooted() : true");
            ret = true;
        }

        return ret;
    }

	@Override
	public boolean isEnabledLog() {
		return mIsLogEnabled;
	}

	@Override
	public void addLicense(String acquisitionURL, String licenseXML)
			throws Ncg2Exception {
		this.mNcgCore.addLicense(acquisitionURL, licenseXML);
	}

	@Override
	public void addLicense(String acquisitionURL, String userID, String cid,
			String drmType, int limitCount, int limitDurationMinutes,
			int option) throws Ncg2Exception {
		this.mNcgCore.addLicense(acquisitionURL, userID, cid, drmType,
				limitCount, limitDurationMinutes, option);
	}

	@Override
	public long getNcgCoreContext() {
		return this.mNcgCore.getNcgCoreContext();
	}

	@Override
	public void setExceptionalEventListener(
			NcgExceptionalEventListener ncgExceptionalEventListener) {
		this.mExceptionalEventListener = ncgExceptionalEventListener;
	}

	@Override
	public void enableScreenRecorderDetecting(boolean enable) {
		mIsEnabledScreenRecorderDetecting = enable;
	}

	/**
	 * Carries out the DH license exchange. It builds a request message in the core, POSTs it to
	 * the acquisition URL, and has the core parse and save the response. It returns a native or
	 * server code instead of throwing.
	 */
	class DHLicenseDownloader
	{
		String contenteID;
		String userID;
		String orderID;
		String acquisitionURL;
		String response = "";
		private boolean temporary;

		DHLicenseDownloader(String contentID, String userID, String orderID, String acquisitionURL, boolean isTemporary)
		{
			this.contenteID = contentID;
			this.userID = userID;
			this.orderID = orderID;
			this.acquisitionURL = acquisitionURL;
			this.temporary = isTemporary;
		}

		/**
		 * Each step returns early with its error code, so the response is parsed only after a
		 * successful POST with result code 0.
		 */
		int acquireLicense()
		{
			if (Ncg2AgentImpl.this.mNcgCore == null) {
				throw new IllegalStateException("You must call Ncg2Agent.init() method first.");
			}

			byte[] licenseRequestData = new byte[2048];
			// resultLengteh[0] receives the length of the request message written into the
			// 2048-byte buffer.
			int[] resultLengteh = new int[2];

			int errorCode = Ncg2AgentImpl.this.mNcgCore.LicMgr_MakeContentsRORequestMsg(this.contenteID, this.userID,
					this.orderID, licenseRequestData, resultLengteh);

			if (Ncg2AgentImpl.this.isFailed(errorCode)) {
				return errorCode;
			}

			errorCode = sendRequest(licenseRequestData, resultLengteh[0], this.acquisitionURL);
			if (Ncg2AgentImpl.this.isFailed(errorCode)) {
				Ncg2AgentImpl.this.logMsg("NCG_GetContentsLicense()", errorCode);
				return errorCode;
			}

			return Ncg2AgentImpl.this.mNcgCore.LicMgr_ParseAndSaveROMsg(response, temporary);
		}

		/**
		 * Sends the request as the POST body, reads the whole reply into response, stores its
		 * message attribute in mLicenseResult, and returns the numeric result attribute. Failures
		 * are turned into fixed error codes.
		 */
		private int sendRequest(byte[] src, int length, String url)
		{
			char[] postString = new char[length];

			// Each byte becomes one char, so only the reported length is sent, not the whole
			// 2048-byte buffer.
			for (int i = 0; i < length; i++) {
				postString[i] = ((char)src[i]);
			}
			String postMsg = String.copyValueOf(postString);

			postMsg.trim();

			OutputStreamWriter writer = null;
			BufferedReader reader = null;
			URLConnection connection = null;

			Ncg2AgentImpl.this.logMsg("URL     : " + url);
			Ncg2AgentImpl.this.logMsg("Post Msg: " + postMsg);
			try {
				connection = new URL(url).openConnection();
				connection.setConnectTimeout(NETWORK_TIMEOUT_MS);
				connection.setReadTimeout(NETWORK_TIMEOUT_MS);
				connection.setDoOutput(true);

				writer = new OutputStreamWriter(connection.getOutputStream());

				writer.write(postMsg);
				writer.flush();

				// The reply is decoded as EUC-KR, and lines are joined without separators before
				// trimming.
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "euc-kr"));

				String result = "";
				response = "";

				while ((result = reader.readLine()) != null) {
					if (result != null) {
						response += result;
					}
				}
				response = response.trim();
				Ncg2AgentImpl.this.logMsg("RO: " + response);

				Ncg2AgentImpl.this.mLicenseResult = Util.parserAttr(response, "response", "message");

				String msgResult = Util.parserAttr(response, "response", "result");
				// Quotes are removed before parsing, so "'0'" becomes "0" and returns 0.
				msgResult = (msgResult.replace("'", "")).replace("\"", "");

				Ncg2AgentImpl.this.logMsg("result : " + msgResult);
				Ncg2AgentImpl.this.logMsg("message : " + Ncg2AgentImpl.this.mLicenseResult);

				int errCode = Integer.valueOf(msgResult).intValue();

				int i = errCode; return i;
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				Log.d(TAG, "[NCG_ProcessPostMsg] Timeout : " + e.getMessage());
				return -251658236;

			} catch (NumberFormatException e) {
				e.printStackTrace();
								Log.d(TAG, "[NCG_ProcessPostMsg] NCGERR_INVALID_XML_RESPONSE : " + e.getMessage());
				return -268434678;

			} catch (IOException ioex) {
				Ncg2AgentImpl.this.logMsg("[NCG_ProcessPostMsg] Error : " + ioex.getMessage());
				ioex.printStackTrace();
				Log.d(TAG, "[NCG_ProcessPostMsg] Error : " + ioex.getMessage());
				return -268427263;

			} catch (Exception e) {
				Ncg2AgentImpl.this.logMsg("[NCG_ProcessPostMsg] Error : " + e.getMessage());
				e.printStackTrace();
				Log.d(TAG, "[NCG_ProcessPostMsg] Error : " + e.getMessage());
				return -268435192;

			} finally {
				if (writer != null) {
					try {
						writer.close();
					}
					catch (IOException localIOException2) {
						localIOException2.printStackTrace();
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException localIOException3) {
						localIOException3.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Runs updateSecureTime off the main thread, then schedules the periodic secure-time write.
	 * mIsRunningSecureTimeUpdateTask brackets the background work so release can avoid clearing
	 * the core under it.
	 */
	private class SetupSecureClockTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... _void) {

			try {

				// Skips the update if release already ran before the task started.
				if(mIsInitialized) {
					updateSecureTime();
				}

			} catch(Ncg2Exception e) {
				e.printStackTrace();
				Log.e(TAG, "initSecureTimeAndCheckAppID() Fail!");
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "initSecureTimeAndCheckAppID() Fail!");
			} finally {
				// Cleared here as well as in onPostExecute, so the flag drops as soon as the
				// background work ends.
				mIsRunningSecureTimeUpdateTask = false;
			}

			return null;
		}

		/**
		 * Runs on the main thread after the background update. It schedules the secure-time timer
		 * only when none exists and the agent is still initialised, then logs init details to the
		 * listener.
		 */
		@Override
		protected void onPostExecute(Void result) {

			if(mTask == null){
				if(mIsInitialized) {
					// 60,000 ms, so the first write happens one minute after setup and then every
					// minute.
					long period = (1000 * 60);
					mTask =  new TimerTask(){
						@Override
						public void run() {
							synchronized (Ncg2AgentImpl.this) {
								// Writes only if this task is still the current one; release sets
								// mTask to null under the same lock, which stops late runs.
								if (mTask == this) {
									mNcgCore.writeSecureTimeToFile();
								}
							}
						}
					};
					mTimer = new Timer();
					mTimer.schedule(mTask, period, period);
				}

				// Cleared only when this call considered scheduling, so a later init can start a
				// new setup task.
				mSetupSecureClockTask = null;
			}

			if(mExceptionalEventListener != null)
			{
				mExceptionalEventListener.log("NCG SDK Initialized : " + mContext.getPackageName());
				mExceptionalEventListener.log("NCG SDK Version : " + NCG_SDK_JAR_VERSION);
			}

			mIsRunningSecureTimeUpdateTask = false;
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Set before doInBackground starts, so a release during the update skips
			// mNcgCore.clear().
			mIsRunningSecureTimeUpdateTask = true;
		}
	}


}
