/*
 * Declares the SDK's public surface as an abstract agent, together with the value types, callbacks
 * and exceptions it exchanges with apps. The HttpRequestCallback returned by
 * getHttpRequestCallback is what M3U8KeyFileExtractor uses to fetch playlists and key files when
 * one is present. HttpRequestCallbackAdaptor wraps such a callback and copies each
 * NcgHttpRequestException into status fields. License checks report through LicenseValidation
 * constants and LicenseInformation objects, and content is read through NcgFile instances obtained
 * from createNcgFile.
 */
package com.privofen.ncg2;

import android.content.Context;

import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.HashMap;

public abstract class Ncg2Agent {

	/**
	 * This is the starting value of the execution count limit for each OfflineSupportPolicy
	 * constant.
	 */
	public static final int DEFAULT_COUNT_OF_EXECUTION_LIMIT = 0;
	

	/**
	 * OfflineSupportPolicy
	 * 
	 * Set for using play-ability in offline status.
	 * 
	 * An execution count limit can also be set; it defaults to
	 * {@link #DEFAULT_COUNT_OF_EXECUTION_LIMIT}.
	 */
	public enum OfflineSupportPolicy {
		NotSupportOffline(1),	    // 오프라인 지원하지 않습니다.
		OfflineSupport(2);          // 오프라인 지원합니다.
		
		/**
		 * The numeric code is 1 for NotSupportOffline and 2 for OfflineSupport.
		 */
		private int policyCode;
		
		/**
		 * Enum constants are process-wide singletons, so a limit set on one constant is seen by
		 * every holder of that constant until it is set again.
		 */
		private int countOfExecutionLimit = DEFAULT_COUNT_OF_EXECUTION_LIMIT;         
		
		OfflineSupportPolicy(int code) {
			this.policyCode = code;
		}
		
		public int getPolicyCode() {
			return policyCode;
		}

		public void setCountOfExecutionLimit(int count) {
			countOfExecutionLimit = count;
		}
		
		public int getCountOfExecutionLimit() {
			return countOfExecutionLimit;
		}
		
	}
	
	
	/**
	 * An app's HttpRequestCallback throws this to report a failed request. No message is passed to
	 * Exception, so getMessage returns null and the details are available only through the three
	 * getters.
	 */
	public static class NcgHttpRequestException extends Exception {
		private static final long serialVersionUID = 1L;

		private int mHttpStatusCode = 0;
		private String mHttpStatusMsg = "";
		private String mLastErrorMsg = "";

		/**
		 * Values are stored exactly as given, null strings included.
		 */
		public NcgHttpRequestException(int statusCode, String statusMsg, String lastErrorMsg) {
			mHttpStatusCode = statusCode;
			mHttpStatusMsg = statusMsg;
			mLastErrorMsg = lastErrorMsg;
		}

		public int getHttpStatusCode() {
			return mHttpStatusCode;
		}

		public String getHttpStatusMsg() {
			return mHttpStatusMsg;
		}

		public String getLastErrorMsg() {
			return mLastErrorMsg;
		}
	}

	/**
	 * Lets an app supply the HTTP transport. The four-argument sendRequest is called with range 0
	 * and a byte length when the extractor fetches playlist and key data.
	 */
	public static interface HttpRequestCallback {

		/**
		 * When the adaptor calls this, a null result is turned into an empty string and reported
		 * as a zero-byte 200.
		 */
		public String sendRequest(String url, String postParam) throws NcgHttpRequestException;

		/**
		 * When the adaptor calls this, a null result is turned into an empty array.
		 */
		public byte[] sendRequestResponseBytes(String url, String postParam)
				throws NcgHttpRequestException;

		public byte[] sendRequest(String url, String postParam, int range, int length)
				throws NcgHttpRequestException;
	}

	public static interface NcgExceptionalEventListener {

		void log(String message);

		void logException(Exception ex);

	}

	/***
	 * License validation enum
	 * 
	 * @brief 라이센스 검증 코드(enum).
	 */
	public static enum LicenseValidation {
		/** 유효한(valid) 라이센스이다. */
		ValidLicense,
		/** 라이센스를 발견 할 수 없다. */
		NotExistLicense,
		/** End-Date 의 범위를 벗어났다(만료되었다). */
		ExpiredLicense,
		/** Start-Date 의 범위를 벗어났다(아직 시작되지 않음). */
		BeforeStartDate,
		/** Play-Count 횟수를 초과헸다. */
		ExceededPlayCount,
		/** 외부장치(External-Device)를 연결할 수 없다.(사용권한이 없음) */
		ExternalDeviceDisallowed,
		/** 변조 기기(Rooted-Device)로 재생할 수 없다.(사용권한이 없음) */
		RootedDeviceDisallowed,
		/** 현재 기기시간에 문제가 발생한다. */
		DeviceTimeModified,
		/** 오프라인 재생이 지원되지 않는다. */
		OfflineNotSupported,
		/** 오프라인 상태가 너무 오래 지속되었다. */
		OfflineStatusTooLong,
		/** 인증되지 않은 App ID이다. */
		NotAuthorizedAppID,
		/** 스크린 녹화 APP 감지됨. */
		ScreenRecorderDetected;
		
		/**
		 * As with the policy limit, this map lives on a shared enum constant. Extra data set for
		 * one result is therefore visible to every later user of the same constant.
		 */
		private HashMap<String, String> mExtraData = null;
		
		public void setExtraData(HashMap<String, String> extraData) {
			mExtraData = extraData;
		}
		
		public HashMap<String, String> getExtraData() {
			return mExtraData;
		}
	}
	
	/**
	 * This is a non-static inner class, so an instance needs an enclosing Ncg2Agent, as in
	 * agent.new HeaderInformation().
	 */
	public class HeaderInformation {
		public String packageDate;
		public String acquisitionURL;
		public String contentID;
		public String siteID;
		public String serviceProvider;
		public String binding;
	}

	/**
	 * Content access handle: read takes a caller buffer and a size and returns a long, and seek
	 * moves relative to the Begin, Current or End of the content.
	 */
	public static interface NcgFile {

		void open(String path) throws Ncg2InvalidLicenseException, Ncg2InvalidNcgFileException, Ncg2Exception;

		void open(String path, boolean prepare)
				throws Ncg2InvalidLicenseException, Ncg2InvalidNcgFileException, Ncg2Exception;

		void prepare() throws Ncg2InvalidLicenseException, Ncg2InvalidNcgFileException, Ncg2Exception;

		void close();

		int decreasePlayCount();

		long getCurrentFilePointer() throws Ncg2Exception;

		int getHeaderSize() throws Ncg2Exception;

		InputStream getInputStream() throws Ncg2Exception;

		long read(byte[] buffer, long size) throws Ncg2Exception;

		void seek(long offset, SeekMethod method) throws Ncg2Exception;

		enum SeekMethod {
			Begin,
			Current,
			End
		}
	}
	
	/***
	 * License information
	 * 
	 * @brief Ncg2 SDK가 가지고 있는 라이센스 정보를 알려주는 VO(Value-Object).
	 */
	public class LicenseInformation {
		/**
		 * @brief 라이센스 유효성 검증 결과
		 */
		public LicenseValidation licenseValidation;
		/**
		 * @brief 라이센스 재생 유효 기간(시작)<br/>
		 */
		public String playStartDate;
		/**
		 * @brief 라이센스 재생 유효 기간(만료)<br/>
		 */
		public String playEndDate;
		/**
		 * @brief 라이센스 재생 최대 허용 횟수<br/>
		 */
		public int playTotalCount;
		/**
		 * @brief 라이센스 재생 가능 잔여 횟수<br/>
		 */
		public int playRemainCount;
		/**
		 * @brief 라이센스 재생 가능 유효 기간(재생기간)<br/>
		 */
		public int playDurationHour;
		public String playVerificationMethod;
		/**
		 * @brief 라이센스 정책 (외부디스플레이 단자 연결 가능 여부)
		 */
		public int opt_externalDisplay = 0x61;
		/**
		 * @brief 라이센스 정책 (기타 출력 옵션)
		 */
		public int opt_aps = 0;
		/**
		 * These output options start at 0, unlike opt_externalDisplay and abnormal_device, which
		 * start at 0x61.
		 */
		public int opt_cgms_a = 0;
		public int opt_cavendish = 0;
		public int opt_hdcp = 0;
		/**
		 * @brief 변조기기(루팅된 디바이스)에서의 재생 허용 여부
		 */
		public int abnormal_device = 0x61;
		/**
		 * @brief 변조기기 감지 시 서버 보고 여부
		 */
		public int abd_sendreport = 0;
		/**
		 * @brief 변조기기 감지 시 외부디스플레이 관련 정책
		 */
		public int abd_externaldisplay = 0;
	}

	/**
	 * The overloads add orderId and then isTemporary. Their throws clauses separate a
	 * server-reported error from other SDK failures.
	 */
	public abstract void acquireLicenseByCID(String cid, String userId, String siteId, String acquisitionUrl)
			throws Ncg2ServerResponseErrorException, Ncg2Exception;

	public abstract void acquireLicenseByCID(String cid, String userId, String siteId, String acquisitionUrl,
			String orderId) throws Ncg2ServerResponseErrorException, Ncg2Exception;

	public abstract void acquireLicenseByCID(String cid, String userId, String siteId, String acquisitionUrl,
			String orderId, boolean isTemporary) throws Ncg2ServerResponseErrorException, Ncg2Exception;

	/**
	 * The path-based variants also declare Ncg2HttpException.
	 */
	public abstract void acquireLicenseByPath(String path, String userId, String orderId)
			throws Ncg2ServerResponseErrorException, Ncg2HttpException, Ncg2Exception;

	public abstract void acquireLicenseByPath(String path, String userId, String orderId, boolean isTemporary)
			throws Ncg2ServerResponseErrorException, Ncg2HttpException, Ncg2Exception;

	public abstract void addLicense(String cid, String license) throws Ncg2Exception;

	public abstract void addLicense(String cid, String siteId, String startDate, String endDate,
			int playTotalCount, int playRemainCount, int playDurationHour) throws Ncg2Exception;

	public abstract void addSdcardBindingLicense(String url) throws SdcardIdNotMatchedException, Ncg2Exception;

	public abstract LicenseValidation checkLicenseValid(String path) throws Ncg2HttpException, Ncg2Exception;

	public abstract LicenseValidation checkLicenseValidByCID(String cid) throws Ncg2Exception;

	public abstract LicenseValidation checkLicenseValidByCID(String cid, String siteId) throws Ncg2Exception;

	public abstract NcgFile createNcgFile();

	public abstract void decreasePlayCount(String cid) throws Ncg2Exception;

	public abstract void disableLog();

	public abstract String downloadAndDecryptByNcgSdkPrivateKey(String url) throws Ncg2Exception, Ncg2HttpException;

	public abstract void enableDirectlyDeviceID();

	public abstract void enableLog();

	public abstract void enableScreenRecorderDetecting(boolean enable);

	public abstract String getCurrentSecureTime();

	public abstract HeaderInformation getHeaderInfo(String path) throws Ncg2Exception, Ncg2HttpException;

	public abstract HttpRequestCallback getHttpRequestCallback();

	public abstract LicenseInformation getLicenseInfo(String path) throws Ncg2InvalidLicenseException,
			Ncg2HttpException, Ncg2Exception, InvalidParameterException;

	public abstract LicenseInformation getLicenseInfoByCID(String cid, String siteId)
			throws Ncg2InvalidLicenseException, Ncg2Exception, InvalidParameterException;

	public abstract Ncg2LocalWebServer getLocalWebServer();

	public abstract long getNcgCoreContext();

	public abstract String getSecureDeviceID();

	/**
	 * The overloads add siteId, then siteKey, then a boolean option. Each declares the same three
	 * exceptions.
	 */
	public abstract void init(Context context, OfflineSupportPolicy policy) throws Ncg2ReadPhoneStateException,
			Ncg2ModifiedDBFileInoException, Ncg2Exception;

	public abstract void init(Context context, OfflineSupportPolicy policy, String siteId)
			throws Ncg2ReadPhoneStateException, Ncg2ModifiedDBFileInoException, Ncg2Exception;

	public abstract void init(Context context, OfflineSupportPolicy policy, String siteId, String siteKey)
			throws Ncg2ReadPhoneStateException, Ncg2ModifiedDBFileInoException, Ncg2Exception;

	public abstract void init(Context context, OfflineSupportPolicy policy, String siteId, String siteKey,
			boolean option) throws Ncg2ReadPhoneStateException, Ncg2ModifiedDBFileInoException, Ncg2Exception;

	public abstract boolean isEnabledLog();

	public abstract boolean isInitialized();

	public abstract boolean isLicenseValid(String path) throws Ncg2HttpException, Ncg2Exception;

	public abstract boolean isNcgContent(String path) throws Ncg2Exception;

	public abstract boolean isPallyconFile(String path) throws Ncg2Exception;

	/**
	 * Package-private, so it can be called only from within com.privofen.ncg2 and not from apps.
	 */
	abstract void processAfterDownload(String path, String downloadUrl) throws Ncg2Exception;

	public abstract void release();

	public abstract void removeAllTemporaryLicense();

	public abstract void removeLicenseAllCID();

	public abstract void removeLicenseByCID(String cid) throws Ncg2Exception;

	public abstract void removeLicenseByCID(String cid, String siteId) throws Ncg2Exception;

	public abstract void removeLicenseByPath(String path) throws Ncg2Exception;

	public abstract void removeRODBFile(Context context);

	public abstract void removeRODBFile(Context context, String roDbPath);

	public abstract String sendCustomChannelRequest(String url, String requestData)
			throws Ncg2Exception, Ncg2HttpException;

	public abstract void setExceptionalEventListener(NcgExceptionalEventListener listener);

	public abstract void setHttpRequestCallback(HttpRequestCallback callback);

	/**
	 * Package-private like processAfterDownload, so only code in com.privofen.ncg2 can install the
	 * checker.
	 */
	abstract void setSdcardIdChecker(SDCardIdChecker checker) throws Ncg2Exception;

	/**
	 * Each failure that a secure-time update can report has its own exception type.
	 * Ncg2DetectedDeviceTimeModifiedException, one of these, carries a fixed message and code.
	 */
	public abstract void updateSecureTime() throws Ncg2DetectedDeviceTimeModifiedException,
			Ncg2OfflineNotSupportedException, Ncg2NotAuthorizedAppID, Ncg2DeviceTimeIsNotSyncedByOnline,
			Ncg2Exception;

}
