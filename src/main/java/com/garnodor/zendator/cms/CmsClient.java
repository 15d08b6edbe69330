package com.garnodor.zendator.cms;
import android.content.Context;
import android.util.Log;

import com.garnodor.zendator.Settings;
import com.garnodor.zendator.cms.model.Coupon;
import com.garnodor.zendator.cms.model.Device;
import com.garnodor.zendator.cms.model.Purchase;
import com.garnodor.zendator.cms.model.User;
import com.garnodor.zendator.util.Util;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The org.apache.http classes used here are deprecated on Android.
 */
@SuppressWarnings("deprecation")
public class CmsClient {
	public static final String REFERER = "lessonapp.example";

	private static final String TAG = "cmslog";
	private static final String OK = "OK";

	// https 관련 필드
	private static final String BASE_URL = "https://cms.lessonapp.example"; 

	// http
	public static final String CHECK_URL = "http://mng.lessonapp.example:8080/checkplus_main.jsp";
	public static String HARRY_POTTER;

	/**
	 * 10_000 ms is 10 seconds, used for both the connect and read timeouts.
	 */
	private static final int DEFAULT_TIMEOUT = 10_000; // milliseconds

	// singleton instance
	private static CmsClient sInstance;

	// used to http connection
	private HttpClient mHttpClient;
	private ThreadSafeClientConnManager mThreadSafeClientConnManager;
	private HttpParams mHttpParams;
	private ClientConnectionManager mClientConnectionManager;
	private Context mReturnActivity;

	// error code and error message
	private int mErrorCode;
	private String mErrorMessage;

	// 등록된 기기 정보 리스트
	private List<Device> mRegisteredDeviceList;

	private boolean mIsLogin;
	private String mUserId;
	private int mCheckAge;

	// 콘텐츠 구매 유무를 확인 할 때 사용하는 동기화 변수
	private Object mPurchaseSyncObj = new Object();

	private List<Purchase> mContentPurchaseList;
	private List<Purchase> mTvSeriesPurchaseList;

	/**
	 * The lists are created once and never replaced here, so references handed out by the getters
	 * stay valid.
	 */
	private CmsClient() {
		initHttpClient();
		mRegisteredDeviceList = new ArrayList<>();
		mContentPurchaseList = new ArrayList<>();
		mTvSeriesPurchaseList = new ArrayList<>();
	}

	/**
	 * The instance is created lazily on the first call. Every caller shares it, including its
	 * error fields, login state and lists.
	 */
	public static CmsClient getInstance() {
		if (sInstance == null) {
			sInstance = new CmsClient();
		}
		return sInstance;
	}

	private void initHttpClient() {
		// error초기화를 해주지 않으면 이전의 에러 코드가 남아있을 수 있기 때문에
		setErrorCodeAndMessage(200, "");

		setupHttps();
		// The pool manager is created last in setupHttps, so checking it covers a failure at any
		// step there. Otherwise a default client is used, without the CA-store scheme registry,
		// the UTF-8 parameters or the circular-redirect setting.
		if (mThreadSafeClientConnManager != null && mHttpParams != null) {
			mHttpClient = new DefaultHttpClient(mThreadSafeClientConnManager, mHttpParams);
			mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects",
					true);
		} else {
			mHttpClient = new DefaultHttpClient();
		}

		// This must run after mHttpClient is assigned, because setTimeoutMillis reads the client's
		// own parameters. It applies in both branches.
		setTimeoutMillis(DEFAULT_TIMEOUT);
	}

	private void setupHttps() {
		try {
			// Trusts the device's system CA store; AndroidCAStore is loaded with a null stream and
			// a null password.
			KeyStore trustStore = KeyStore.getInstance("AndroidCAStore");
			trustStore.load(null, null); // key가 있으면 패스워드 입력
			SSLSocketFactory socketFactory = new SSLSocketFactory(trustStore);

			// The browser-compatible verifier lets a wildcard certificate name match subdomains at
			// any depth.
			socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			mHttpParams = params;

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Default ports apply only when a URL names none; CHECK_URL carries its own port.
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", socketFactory, 443));

			mThreadSafeClientConnManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		} catch (java.security.KeyStoreException e) {
			e.printStackTrace();
		} catch (java.security.KeyManagementException e) {
			e.printStackTrace();
		} catch (java.security.UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the connect and read timeouts to the same value on the shared client, so it affects
	 * every later request from the singleton.
	 */
	public void setTimeoutMillis(int millis) {
		HttpParams params = mHttpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, millis);
		HttpConnectionParams.setSoTimeout(params, millis);
	}

	public int getCheckAge() {
		return mCheckAge;
	}

	public void setCheckAge(int checkAge) {
		mCheckAge = checkAge;
	}

	public String getUserId() {
		return mUserId;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	private void setErrorCodeAndMessage(int code, String message) {
		mErrorCode = code;
		mErrorMessage = message;
	}

	/**
	 * http response의 error코드와 메세지를 설정.
	 * 
	 * @param response
	 */
	private void setErrorCodeAndMessage(HttpResponse response) {
		// 200 and 201 count as success and return early, leaving any earlier code and message in
		// place. Successful calls never reset these fields; only initHttpClient does.
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED) {
			Log.w(TAG, "this http response isn't error.");
			return;
		}

		String errorString = "";
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			try {
				errorString = Util.convertToString(entity.getContent());
			} catch (java.lang.IllegalStateException e) {
				e.printStackTrace();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}

		setErrorCodeAndMessage(statusCode, errorString);
	}

	public List<Device> getRegisteredDeviceList() {
		return mRegisteredDeviceList;
	}

	public void setRegisteredDeviceList(List<Device> deviceList) {
		// The list is refilled in place, so lists already obtained from getRegisteredDeviceList
		// see the change. Passing that same list empties it, because clear runs before addAll.
		mRegisteredDeviceList.clear();
		mRegisteredDeviceList.addAll(deviceList);

		// 자신의 기기가 등록되었는지 검사
		boolean isDeviceRegistered = isDeviceRegistered(Settings.getInstance().getDeviceId());
		Settings.getInstance().setIsDeviceRegistered(isDeviceRegistered);
	}

	public boolean isDeviceRegistered(String myDeviceId) {
		// A Device with a null id throws NullPointerException, while a null myDeviceId simply
		// matches nothing.
		for (Device device : mRegisteredDeviceList) {
			if (device.getId().equals(myDeviceId)) {
				return true;
			}
		}

		return false;
	}

	public List<Purchase> getContentPurchaseList() {
		return mContentPurchaseList;
	}

	public List<Purchase> getTvSeriesPurchaseList() {
		return mTvSeriesPurchaseList;
	}

	/**
	 * 로그인 유무를 확인한다.
	 * 
	 * @return 로그인 되어 있으면 true, 아니면 false
	 */
	public boolean isLogin() {
		return mIsLogin;
	}

	/**
	 * 회원에게 쿠폰을 등록한다.
	 * 
	 * @param couponNum
	 *            쿠폰의 passwd(공백이 포함되어 있으면 안됨)
	 * @return 쿠폰 목록, 실패하면 null
	 */
	public List<Coupon> registerCoupon(String couponNum) {
		// couponNum goes into the query string unchanged, which is why it must not contain spaces.
		// Returns null on a non-200 status, a missing body, or an I/O or JSON error; only the
		// non-200 case records an error code.
		InputStream is = null;
		try {
			String url;

			String user_idStr = "?user_id=" + CmsClient.getInstance().getUserId();
			String device_idStr = "&device_id=" + Settings.getInstance().getDeviceId();
			String couponNumStr = "&code=" + couponNum;
			url = BASE_URL + "/api/v.1.0/app/data/regcoupon" + user_idStr + device_idStr + couponNumStr;

			HttpGet httpGet = new HttpGet(url);

			httpGet.addHeader("Referer", REFERER);
			httpGet.addHeader("User-Agent", Util.getHttpUserAgent());

			HttpResponse res = mHttpClient.execute(httpGet);

			// error check
			if (res.getStatusLine() == null) {
				Log.e(TAG, "statusLine is null.");
				return null;
			} else if (res.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "failed response of getUserInfo, statusCode: " + res.getStatusLine().getStatusCode());
				setErrorCodeAndMessage(res);
				return null;
			} // end error check

			if (res.getEntity() == null) {
				Log.e(TAG, "not contains a entity");
				return null;
			}

			is = res.getEntity().getContent();
			if (is == null) {
				Log.e(TAG, "inputstream is null");
				return null;
			}

			String jsonStr = Util.convertToString(is);
			is.close();

			JSONObject jsonObj = new JSONObject(jsonStr);
			return parseCoupon(jsonObj);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		} finally {
			Util.close(is);
		}

		return null;
	}

	/*
	 * 등록된 coupon의 각 정보를 JSONObject에 parsing해서 Coupon을 만든다
	 */
	private List<Coupon> parseCoupon(JSONObject jsonObj) {

		String result;
		String errorCode;
		String block;

		try {
			result = jsonObj.getString("result");
			errorCode = jsonObj.getString("errcode");

			try {
				// block is optional and defaults to "N". result and errcode are required, and a
				// missing one ends parsing with an exception.
				block = jsonObj.getString("block");
			} catch (Exception e) {
				e.printStackTrace();
				block = "N";
			}

			List<Coupon> couponList = new ArrayList<Coupon>();

			// Callers always get a non-empty list. On "OK" with no coupons it holds one Coupon
			// carrying only block, and on any other result it holds one Coupon carrying only the
			// errcode.
			if (result.equals(OK)) {
				// success

				JSONArray couponArray = jsonObj.getJSONArray("coupons");

				if (couponArray.length() > 0) {
					for (int i = 0; i < couponArray.length(); i++) {
						Coupon coupon = new Coupon();
						JSONObject couponJsonObj = couponArray.getJSONObject(i);
						coupon.setCouponNum(couponJsonObj.getString("code"));
						coupon.setDeviceId(couponJsonObj.getString("device_id"));
						coupon.setDate(couponJsonObj.getString("end_date"));
						coupon.setContent(couponJsonObj.getString("event_title"));

						// content_name and event_status are optional. Every other coupon field is
						// required, so one missing key aborts the whole list.
						try {
							coupon.setContentName(couponJsonObj.getString("content_name"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							coupon.setSuspend(couponJsonObj.getString("event_status"));
						} catch (Exception e) {
							e.printStackTrace();
						}

						coupon.setId(couponJsonObj.getInt("id"));
						coupon.setStatus(couponJsonObj.getString("status"));
						coupon.setContentId(couponJsonObj.getString("content_id"));
						// The response-level block value is copied onto every coupon.
						coupon.setBlock(block);
						// reg_date and reg_time are joined with no separator.
						coupon.setRegDate(couponJsonObj.getString("reg_date") + couponJsonObj.getString("reg_time"));
						couponList.add(coupon);
					}
				} else {
					Coupon coupon = new Coupon();
					coupon.setBlock(block);
					couponList.add(coupon);
				}
			} else {
				// failed
				Coupon coupon = new Coupon();
				coupon.setError(errorCode);
				couponList.add(coupon);
			}

			return couponList;
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/*
	 * 쿠폰 등록결과를 string으로 알려줌.
	 */
	private String parseUseCoupon(JSONObject jsonObj) {
		try {
			String result = jsonObj.getString("errcode");

			return result;
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * 회원에게 등록된 쿠폰 정보를 얻는다.
	 * 
	 * @return 쿠폰 목록, 실패하면 null
	 */
	public List<Coupon> getCouponList() {
		// Same flow and error handling as registerCoupon, without the code parameter. The response
		// is parsed by the same parseCoupon.
		InputStream is = null;
		try {
			String url;

			String user_idStr = "?user_id=" + CmsClient.getInstance().getUserId();
			String device_idStr = "&device_id=" + Settings.getInstance().getDeviceId();
			url = BASE_URL + "/api/v.1.0/app/data/listcoupon" + user_idStr + device_idStr;

			HttpGet httpGet = new HttpGet(url);

			httpGet.addHeader("Referer", REFERER);
			httpGet.addHeader("User-Agent", Util.getHttpUserAgent());

			HttpResponse res = mHttpClient.execute(httpGet);

			// error check
			if (res.getStatusLine() == null) {
				Log.e(TAG, "statusLine is null.");
				return null;
			} else if (res.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "failed response of getUserInfo, statusCode: " + res.getStatusLine().getStatusCode());
				setErrorCodeAndMessage(res);
				return null;
			} // end error check

			if (res.getEntity() == null) {
				Log.e(TAG, "not contains a entity");
				return null;
			}

			is = res.getEntity().getContent();
			if (is == null) {
				Log.e(TAG, "inputstream is null");
				return null;
			}

			String jsonStr = Util.convertToString(is);
			is.close();

			JSONObject jsonObj = new JSONObject(jsonStr);
			return parseCoupon(jsonObj);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		} finally {
			Util.close(is);
		}

		return null;
	}

	/**
	 * 회원의 쿠폰을 사용한다
	 * 
	 * @param id
	 *            coupon의 id(token이 아님)
	 * @return 결과 코드(errcode), 실패하면 null
	 */
	public String requestCoupon(int id, String content) {
		// Unlike the other coupon calls, only the errcode string is returned and result is not
		// read. id is the numeric coupon id.
		InputStream is = null;
		try {
			String url;

			String user_idStr = "?user_id=" + CmsClient.getInstance().getUserId();
			String device_idStr = "&device_id=" + Settings.getInstance().getDeviceId();
			String couponIdStr = "&coupon_id=" + id;
			String contentStr = "&content_id=" + content;
			url = BASE_URL + "/api/v.1.0/app/data/usecoupon" + user_idStr + device_idStr + couponIdStr + contentStr;

			HttpGet httpGet = new HttpGet(url);

			httpGet.addHeader("Referer", REFERER);
			httpGet.addHeader("User-Agent", Util.getHttpUserAgent());

			HttpResponse res = mHttpClient.execute(httpGet);

			// error check
			if (res.getStatusLine() == null) {
				Log.e(TAG, "statusLine is null.");
				return null;
			} else if (res.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "failed response of getUserInfo, statusCode: " + res.getStatusLine().getStatusCode());
				setErrorCodeAndMessage(res);
				return null;
			} // end error check

			if (res.getEntity() == null) {
				Log.e(TAG, "not contains a entity");
				return null;
			}

			is = res.getEntity().getContent();
			if (is == null) {
				Log.e(TAG, "inputstream is null");
				return null;
			}

			String jsonStr = Util.convertToString(is);
			is.close();

			JSONObject jsonObj = new JSONObject(jsonStr);
			return parseUseCoupon(jsonObj);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		} finally {
			Util.close(is);
		}

		return null;
	}

	/**
	 * 회원가입을 한다.
	 * 
	 * @param user
	 *            회원 정보
	 * @return 성공 여부
	 */
	public boolean signup(User user) {
		// Success means status 201 Created, not 200. The response body is not read on success.
		try {

			// JSON으로 만들기.

			String device_idStr = "?device_id=" + Settings.getInstance().getDeviceId();

			String url = BASE_URL + "/api/v.1.0/app/data/users" + device_idStr;

			JSONObject jsonObj = new JSONObject();
			jsonObj.put("email", user.getEmail());
			jsonObj.put("password", user.getPassword());
			jsonObj.put("name", user.getName());
			if (user.getBirthday() != null) {
				jsonObj.put("birthday", user.getBirthday());
			} else {
				// birthday is always sent, as an empty string when unset. sex, telephone and
				// region are left out when null.
				jsonObj.put("birthday", "");
			}
			if (user.getSex() != null) {
				// Sends the enum's ordinal, so reordering the constants changes the value the
				// server receives.
				jsonObj.put("sex", user.getSex().ordinal());
			}
			if (user.getTelephone() != null) {
				jsonObj.put("telephone", user.getTelephone());
			}
			if (user.getRegion() != null) {
				jsonObj.put("region", user.getRegion());
			}

			String jsonString;
			jsonString = jsonObj.toString();

			// The JSON body is encoded as UTF-8.
			StringEntity postEntity = new StringEntity(jsonString, HTTP.UTF_8);

			HttpPost httpPost = new HttpPost(url);
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.addHeader("Referer", REFERER);
			httpPost.addHeader("User-Agent", Util.getHttpUserAgent());
			httpPost.setEntity(postEntity);

			HttpResponse res = mHttpClient.execute(httpPost);

			// error check
			if (res.getStatusLine() == null) {
				Log.e(TAG, "statusLine is null.");
				return false;
			} else if (res.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_CREATED) {
				Log.e(TAG, "failed response of signup, statusCode: " + res.getStatusLine().getStatusCode());
				setErrorCodeAndMessage(res);
				return false;
			} // end error check

			return true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}

		return false;
	}

}
