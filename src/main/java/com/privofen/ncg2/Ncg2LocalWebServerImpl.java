/*
 * Acts as the bridge between the app and the native NCG core's local HTTP server. startWebserver
 * launches the server on a free port. Each add...ForPlayback method checks whether content is NCG
 * content, sets the HDMI and screen-recorder detectors to match, and (for progressive downloads
 * and local files) validates the license before registering the content with the core to get a
 * local playback URL. Native notifications and errors arrive through an internal listener that
 * forwards them to the client's WebServerListener. A shared skipCallback flag, raised after
 * certain notifications or errors, silences further notifications until the next add call resets
 * it.
 */
package com.privofen.ncg2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import com.privofen.ncg.jni.NcgCoreWrapper;
import com.privofen.ncg.jni.OnNcgLocalWebServerListener;

import java.io.IOException;

public class Ncg2LocalWebServerImpl implements Ncg2LocalWebServer {
	private static String TAG = "Ncg2LocalWebServer";

	private NcgCoreWrapper mNcgCore;
	private WebServerListener mClientLwsListener;
	private Ncg2AgentImpl mNcgAgent = Ncg2AgentImpl.getInstance();
	/**
	 * Created with the no-argument constructor, so it binds to the constructing thread's Looper;
	 * this class must therefore be built on a Looper thread such as the main thread, which is
	 * where the onError dialog will run.
	 */
	private Handler mHandler;
	private Context mContext;
	/**
	 * Raised after notification code 1003 or 1005, or after the error 10012 dialog is shown; while
	 * set, onNotification drops everything. Reset to false by addHttpLiveStreamUrlForPlayback,
	 * addProgressiveDownloadUrlForPlayback and addLocalFilePathForPlayback.
	 */
	private boolean skipCallback;

	public Ncg2LocalWebServerImpl(NcgCoreWrapper aNcgCore, Context aContext) {
		mNcgCore = aNcgCore;
		mContext = aContext;
		mHandler = new Handler();
		// mMyLwsListener is a field initializer, which runs before this constructor body, so it is
		// already non-null when registered with the core and with OnNcgLocalWebServerListener's
		// static setter.
		mNcgCore.HTTP_SetOnNcgLocalWebServerListener(mMyLwsListener);
		OnNcgLocalWebServerListener.setOnNcgLocalWebServerListener(mMyLwsListener);
	}
	
	/**
	 * This listener is to get the Notification from PlayerListener, and set the callback to referenced calling function
	 */
	@SuppressLint("DefaultLocale")
	private OnNcgLocalWebServerListener mMyLwsListener = new OnNcgLocalWebServerListener() {
		@Override
		public void onNotification(int aNotiCode, String aNotiMsg) {
			if (skipCallback) {
				return;
			}
			if (mClientLwsListener != null) {
				mClientLwsListener.onNotification(aNotiCode, aNotiMsg);
			}

			// Forwarding happens first, so the client still sees code 1003 or 1005 itself.
			// Afterwards the flag is raised and the core's playback URLs are cleared, so later
			// notifications are dropped until a new URL is added.
			if (aNotiCode == 1003) {
				skipCallback = true;
				clearPlaybackUrls();

			} else if (aNotiCode == 1005) {
				skipCallback = true;
				clearPlaybackUrls();

			}
		}

		@Override
		public void onError(int aErrorCode, String aErrorMsg) {
			// The dialog, URL clearing and flag update are posted to the handler and run later, so
			// the client's onError below may be called before they happen.
			if ( aErrorCode == 10012 ) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				        builder.setCancelable(true);
				        builder.setTitle("NCG DRM SDK");
				        builder.setMessage("Cannot play content longer than limited minutes with tiral SDK.");
				        builder.setNegativeButton("OK",new DialogInterface.OnClickListener() {
				                 
				                @Override
				                public void onClick(DialogInterface arg0, int arg1) {
				                    arg0.dismiss();
				                }
				        });
				        builder.show();
				        clearPlaybackUrls();
				        skipCallback = true;
					}
				});
			}
			
			// onError ignores skipCallback; the error is wrapped in an Exception for the agent's
			// exceptional-event listener, but only when a client listener is set.
			if (mClientLwsListener != null) {
				mClientLwsListener.onError(aErrorCode, aErrorMsg);
				
				// For code 10012 and message "limit" the text is "[Webserver onError] ErrorCode :
				// [10012]\nErrorMsg : [limit]\n"; %d formats with the default locale, hence the
				// suppressed lint warning.
				String errMsg =
						String.format( "[Webserver onError] ErrorCode : [%d]\nErrorMsg : [%s]\n",
								Integer.valueOf(aErrorCode), aErrorMsg );				
				Exception e = new Exception(errMsg);			
				if (mNcgAgent.mExceptionalEventListener != null) {
					mNcgAgent.mExceptionalEventListener.logException(e);
				}
			}
		}
		
		
		@Override
		public boolean onCheckPlayerStatus(String aUrl) {
			// clients must check player's PlayerState.Fail -> return false else true;
            if (mClientLwsListener != null) {
                return mClientLwsListener.onCheckPlayerStatus(aUrl) != WebServerListener.PlayerState.Fail;
            }
            // With no client listener, false is returned, the same answer as a Fail state.
            return false;		
		}
	};

	@Override
	public String addHttpLiveStreamUrlForPlayback(String aUrlstring) throws Ncg2InvalidLicenseException, Ncg2Exception {
		// Passing an empty install path means the playlist is always fetched and inspected before
		// registration.
		return addHttpLiveStreamUrlForPlayback(aUrlstring, "", "");
	}

	@Override
	public String addHttpLiveStreamUrlForPlayback(String aHlsKeyFileUrl, String aInstallPath, String aCID)
			throws Ncg2InvalidLicenseException, Ncg2Exception {

		skipCallback = false;

		// A null or empty install path means the playlist is fetched and parsed here to learn
		// whether it is NCG content, along with its CID and site ID; when a path is given, the
		// detectors keep their previous settings.
		if ( ( aInstallPath == null ) || (aInstallPath.length() == 0 )) {
			M3U8KeyFileExtractor extractor = new M3U8KeyFileExtractor();
			try{
				extractor.doExtract(aHlsKeyFileUrl);
			}catch( IOException e ){
				e.printStackTrace();
				// I/O failures while fetching the playlist are rethrown as Ncg2Exception.
				throw new Ncg2Exception(e);
			}			
			
			if (extractor.isNcgContent()) {
				setHdmiDetectionByCID(extractor.getCID(), extractor.getSiteID());
				ScreenRecorderDetector.enableScreenRecorderDetecting(Ncg2AgentImpl.getInstance().mIsEnabledScreenRecorderDetecting);
			} else {
				HdmiDetector.getInstance().enableHdmiDetecting( false );
				ScreenRecorderDetector.enableScreenRecorderDetecting(false);
			}
		}		

		String url = mNcgCore
				.HTTP_AddHttpLiveStreamUrlForPlayback(aHlsKeyFileUrl);
		// A null or empty URL from the core signals failure, and the core's last error message
		// becomes the exception text.
		if (url == null || url.length() == 0) {
			throw new Ncg2Exception(mNcgCore.getLastErrorMsg());
		}

		return url;
	}

	/**
	 * Skips content inspection, detector setup and the skipCallback reset, and registers the URL
	 * with the core directly.
	 */
	@Override
	public String addHttpLiveStreamUrlForPlaybackWithoutChecking(String aUrlstring) throws Ncg2InvalidLicenseException, Ncg2Exception{
		String url = mNcgCore.HTTP_AddHttpLiveStreamUrlForPlayback( aUrlstring );
		if (url == null || url.length() == 0) {
			String errInfo = mNcgCore.getLastErrorMsg();
			// Parsing "1001" as hex gives 4097, and toHexString turns it back into "1001". Any
			// error text containing "1001" is reported as Ncg2HttpException with code -1; other
			// failures become Ncg2Exception.
			int HTTP_ERR_CODE = Integer.parseInt("1001", 16);
			final String Err_string = Integer.toHexString( HTTP_ERR_CODE );
			if( errInfo.indexOf(Err_string) != -1 ){
				throw new Ncg2HttpException (aUrlstring, errInfo, -1);				
			}
			throw new Ncg2Exception(errInfo);
		}
		return url;
	}

	@Override
	public String addProgressiveDownloadUrlForPlayback(String aOldUrlString)
			throws Ncg2InvalidLicenseException, Ncg2HttpException, Ncg2Exception {

		skipCallback = false;

		// For NCG content the HDMI policy is set before the license check, and screen-recorder
		// detection is enabled only after the license passes; a failing check leaves the recorder
		// flag as it was.
		if (mNcgAgent.isNcgContent(aOldUrlString)) {
			setHdmiDetection(aOldUrlString);
			checkLicenseAndThrowIfInvalid(aOldUrlString);
			ScreenRecorderDetector.enableScreenRecorderDetecting(Ncg2AgentImpl.getInstance().mIsEnabledScreenRecorderDetecting);
		} else {
			HdmiDetector.getInstance().enableHdmiDetecting( false );
			ScreenRecorderDetector.enableScreenRecorderDetecting(false);
		}

		String url = mNcgCore
				.HTTP_AddProgressiveDownloadUrlForPlayback(aOldUrlString);
		if (url != null && url.length() != 0) {
			return url;
		}
		
		String errInfo = mNcgCore.getLastErrorMsg();
		// Uses the same "1001" test as addHttpLiveStreamUrlForPlaybackWithoutChecking to choose
		// between Ncg2HttpException and Ncg2Exception.
		int HTTP_ERR_CODE = Integer.parseInt("1001", 16);
		final String Err_string = Integer.toHexString( HTTP_ERR_CODE );
		if( errInfo.indexOf(Err_string) != -1 ){
			throw new Ncg2HttpException (aOldUrlString, errInfo, -1);				
		}
		throw new Ncg2Exception(errInfo);		
	}	

	@Override
	public String addLocalFilePathForPlayback(String aFilePath, long aFileSize)
			throws Ncg2InvalidLicenseException, Ncg2Exception {
		// Passes an empty remote URL through to the core.
		return addLocalFilePathForPlayback(aFilePath, "", aFileSize);
	}

	@Override
	public String addLocalFilePathForPlayback(String aFilePath, String aRemoteUrl, long aFileSize)
			throws Ncg2InvalidLicenseException, Ncg2Exception {

		skipCallback = false;

		// Same inspection, license check and detector ordering as progressive download, but a
		// failure from the core always becomes Ncg2Exception.
		if (mNcgAgent.isNcgContent(aFilePath)) {
			setHdmiDetection(aFilePath);
			checkLicenseAndThrowIfInvalid(aFilePath);
			ScreenRecorderDetector.enableScreenRecorderDetecting(Ncg2AgentImpl.getInstance().mIsEnabledScreenRecorderDetecting);
		} else {
			HdmiDetector.getInstance().enableHdmiDetecting( false );
			ScreenRecorderDetector.enableScreenRecorderDetecting(false);
		}

		String url = mNcgCore.HTTP_AddLocalContentPathForPlayback(aFilePath, aRemoteUrl, aFileSize);
		if (url == null || url.length() == 0) {
			throw new Ncg2Exception(mNcgCore.getLastErrorMsg());
		}

		return url;
	}

	@Override
	public void clearPlaybackUrls() {
		mNcgCore.HTTP_ClearPlaybackUrls();
	}

	@Override
	public void setWebServerListener(WebServerListener aListener) {
		mClientLwsListener = aListener;

		HdmiDetector hdmiDetector = HdmiDetector.getInstance();
		// The HDMI detector gets the internal listener rather than the client's, so its events
		// pass through the same skipCallback filter and code handling.
		hdmiDetector.setWebServerListener(mMyLwsListener);
	}

	public void startWebserver() {
		// starting port is picked from 9058..10057 by the current time
		int startingNum = (int) (System.currentTimeMillis() % 1000L + 9058L);
		int result = 0;
		// Up to ten consecutive ports are tried. For example, a clock ending in 342 ms starts at
		// 9400 and tries 9400 to 9409, so the highest port ever tried is 10066.
		for (int i = 10; i > 0; i--) {
			String dirPath = mContext.getFilesDir().getAbsolutePath();
			result = mNcgCore.HTTP_Start(String.format("%d", startingNum),
					dirPath);

			if (result == 0) {
				Log.d(TAG,
						"HTTP started on [" + startingNum + "], port:"
								+ mNcgCore.HTTP_GetPort());
				break;
			}

			startingNum++;
		}

		// If all ten attempts fail, the last nonzero result is logged in hex and thrown as an
		// unchecked RuntimeException.
		if (result != 0) {
			Log.e(TAG, "NCG_HTTP_Start() ErrorCode : " + Integer.toHexString(result) );
			throw new RuntimeException("Failed to start HTTP Web Server.\nErrorCode:" + Integer.toHexString(result) );
		}
	}

	public void stopWebserver() {
		mNcgCore.HTTP_Stop();
	}

	@Override
	public void setCookieChecking(boolean cookieChecking) {
		mNcgCore.HTTP_SetCookieChecking(cookieChecking);
	}

	@Override
	public void setCustomCookie(String cookie) {
		mNcgCore.setCustomCookie(cookie);
	}

	@Override
	public void setEnableMultipleConnectDetection(boolean enable) {
		mNcgCore.HTTP_SetMultipleConnectionDeny(enable);
	}

	@Override
	public void setEnableUserAgentChecking(boolean enable) {
		mNcgCore.HTTP_SetUserAgentChecking(enable);
	}

	/**
	 * HDMI 감지 설정 : 컨텐츠 상의 정책을 기반으로할 때 사용
	 * 
	 * @param aUrl
	 *            컨텐츠의 URL
	 * @throws Ncg2Exception
	 */
	private void setHdmiDetection(String aUrl) throws Ncg2Exception {
		Ncg2Agent.HeaderInformation headerInfo = mNcgAgent.getHeaderInfo(aUrl);
		setHdmiDetectionByCID(headerInfo.contentID, headerInfo.siteID);
	}

	private void setHdmiDetectionByCID(String cid, String siteId) throws Ncg2Exception {

		// The agent's policy for this CID and site ID decides whether HDMI detection is switched
		// on or off for this playback.
		if (mNcgAgent.sholdThisContentPreventExternalDisplay(cid, siteId)) {
			HdmiDetector hdmiDetector = HdmiDetector.getInstance();
			hdmiDetector.enableHdmiDetecting( true );
		} else {
			HdmiDetector hdmiDetector = HdmiDetector.getInstance();
			hdmiDetector.enableHdmiDetecting( false );
		}
	}

	private void checkLicenseAndThrowIfInvalid(String aUrl) throws Ncg2HttpException, Ncg2Exception{		
		Ncg2Agent.LicenseValidation lv = mNcgAgent.checkLicenseValid(aUrl);
		if (lv != Ncg2Agent.LicenseValidation.ValidLicense) {
			// Header info is read only when the license is invalid, so that the content ID can go
			// into the thrown exception.
			Ncg2Agent.HeaderInformation headerInfo = mNcgAgent.getHeaderInfo(aUrl);
			// Missing, expired, not-yet-started or over-count licenses, and any unlisted state,
			// become Ncg2InvalidLicenseException with code -1 and the state name; each other
			// listed state maps to its own exception type.
			switch (lv) {
			case NotExistLicense:
			case ExpiredLicense:
			case BeforeStartDate:
			case ExceededPlayCount:
				throw new Ncg2InvalidLicenseException(  "Invalid License : " + lv.name()
							, -1, headerInfo.contentID, aUrl, lv.name() );
			case ExternalDeviceDisallowed:
				throw new Ncg2DetectedExternalDisplayException();
			case RootedDeviceDisallowed:
				throw new Ncg2DetectedRootingDeviceException();
			case DeviceTimeModified:
				throw new Ncg2DetectedDeviceTimeModifiedException();
			case OfflineNotSupported:
				throw new Ncg2OfflineNotSupportedException();
			case OfflineStatusTooLong:
				throw new Ncg2DeviceTimeIsNotSyncedByOnline();
			case NotAuthorizedAppID:
				throw new Ncg2NotAuthorizedAppID();
			case ScreenRecorderDetected:
				throw new Ncg2DetectedScreenRecorder();
			default:
				throw new Ncg2InvalidLicenseException(  "Invalid License : " + lv.name()
							, -1, headerInfo.contentID, aUrl, lv.name()  );
			}
		}
	}

	public void fireNotification(int aNotiCode, String aNotiMsg) {
		// Routes through the internal listener, so an injected code gets the same skipCallback
		// check, client forwarding and URL clearing as one from the core.
		if (mMyLwsListener != null) {
			mMyLwsListener.onNotification(aNotiCode, aNotiMsg);
		}
	}

}
