package com.privofen.ncg2;

public abstract interface Ncg2LocalWebServer {

	abstract public String addProgressiveDownloadUrlForPlayback(String url)
			throws Ncg2InvalidLicenseException, Ncg2HttpException,
			Ncg2Exception;

	abstract public String addLocalFilePathForPlayback(String filePath,
			long fileOffset) throws Ncg2InvalidLicenseException, Ncg2Exception;
	
	abstract public String addLocalFilePathForPlayback(String contenetTag,
			String filePath, long fileOffset)
			throws Ncg2InvalidLicenseException, Ncg2Exception;

	abstract public String addHttpLiveStreamUrlForPlayback(String url)
			throws Ncg2InvalidLicenseException, Ncg2Exception;

	abstract public String addHttpLiveStreamUrlForPlayback(String cid,
			String siteId, String url) throws Ncg2InvalidLicenseException,
			Ncg2Exception;

	abstract public void clearPlaybackUrls();


	/**
	* 라이센스 확인 없이 HTTP Live Streaming 재생을 위한 URL을 추가.
	* <br>
	* @throws Ncg2Exception
	* @see #addHttpLiveStreamUrlForPlayback(String, String, String)
	*/
	abstract public String addHttpLiveStreamUrlForPlaybackWithoutChecking(
			String url) throws Ncg2InvalidLicenseException,
			Ncg2Exception;

	/**
	 * Sets a listener for the local web server.
	 *  
	 * @param listener
	 * 				a listener for LocalWebServer
	 */
	abstract public void setWebServerListener(
			Ncg2LocalWebServer.WebServerListener listener);
	
	/**
	 * Sets a policy about cookie checking.
	 * 
	 * @param enable
	 * 				whether cookie checking is enabled
	 */
	abstract public void setCookieChecking(boolean enable);
	
	/**
	 * Sets a custom cookie for a streamming session.
	 * 
	 * @param customCookie
	 * 				cookie for the streamming session 
	 */
	abstract public void setCustomCookie(String customCookie);
	
	/**
	 * Sets a policy about useragent checking.
	 * 
	 * @param enable
	 * 				whether useragent checking is enabled
	 */
	abstract public void setEnableUserAgentChecking(boolean enable);


	/**
	 * Sets a policy about multiple connect detection.
	 *
	 * @param enable
	 * 				whether multiple connect detection is enabled
	 */
	abstract public void setEnableMultipleConnectDetection(boolean enable);

	public static abstract interface WebServerListener {
		/**
		 * Error codes sit in the 10000 range and notification codes in the 1000 range, so the two
		 * sets never share a value. Codes such as 10001 and 10005 are not defined here.
		 */
		public final static int LWS_ERROR_UNKNOWN_ERROR = 10000;
		public final static int LWS_ERROR_FILE_IO_ERROR = 10002;
		public final static int LWS_ERROR_HLS_PROXY_SERVER_ERROR = 10003;
		public final static int LWS_ERROR_SECURITY_THREAT_DETECTED = 10004;
		public final static int LWS_ERROR_INVALID_LICENSE_ERROR = 10006;
		public final static int LWS_ERROR_UNSUPPORTED_OPERATION_ERROR = 10007;
		public final static int LWS_ERROR_INVALID_PARAMETER_ERROR = 10008;
		public final static int LWS_ERROR_LOCAL_WEBSERVER_STOPED_ERROR = 10009;
		public final static int LWS_ERROR_INVALID_PLAYER_ERROR = 10010;
		public final static int LWS_ERROR_TRIAL_TIME_OUT = 10012;
		public final static int LWS_ERROR_HTTP_PROXY_INTERNAL_ERROR = 10015;

		/**
		 * These are the codes passed to onNotification.
		 */
		public final static int LWS_NOTIFY_SUCCESS = 1000;
		public final static int LWS_NOTIFY_NETWORK_ERROR = 1001;
		public final static int LWS_NOTIFY_DNP_READ_FAIL_PLAY_ERROR = 1002;
		public final static int LWS_NOTIFY_HDMI_DETECTED = 1003;
		public final static int LWS_NOTIFY_DECRYPT_DISABLED = 1004;
		public final static int LWS_NOTIFY_SCREEN_RECORDER_DETECTED = 1005;

		abstract public void onError(int code, String errorMsg);

		abstract public void onNotification(int code, String notificationMsg);

		/**
		 * Takes a URL and answers with one of the three PlayerState values.
		 */
		abstract public PlayerState onCheckPlayerStatus(String url);

		public static enum PlayerState {
			// unknown
			Unknown(0x20),
			// ready to play
			ReadyToPlay(0x21),
			// failed
			Fail(0x22);

			/**
			 * getStateCode returns 0x20, 0x21 or 0x22 for the three states, in declaration order.
			 */
			private int mCode;

			private PlayerState(int code) {
				mCode = code;
			}

			public int getStateCode() {
				return mCode;
			}
		}
	}
}
