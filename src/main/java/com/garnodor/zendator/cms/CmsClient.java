/*
 * Connects an Android app to its content service over HTTP and turns the JSON answers into model
 * objects. One shared instance owns an Apache HttpClient. Most public methods put the device id in
 * the query, send a GET, POST or PUT, check the status line, read the body into a string and pass
 * the JSON to a private parse method that copies only present, non-null fields. A non-success
 * status stores its code and body as the shared error, and other failures are printed; the method
 * then returns null, false, 0 or -1. Login state, the registered devices, the checked age and two
 * purchase lists are fields of the instance: loginWithDeviceId fills them and then calls
 * fetchAllPurchaseList, which splits purchases by category and saves them to a local file that
 * loadPurchaseListFromLocal reads back while nobody is logged in. initHttpClient replaces the
 * client and resets the error state, and login, resetPassword and both logout paths call it.
 */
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.widget.FrameLayout;
import com.garnodor.zendator.billing.GoogleBilling;
import com.garnodor.zendator.ui.dialog.WebViewDialog;
import org.apache.http.client.methods.HttpPut;
import android.os.Build;
import com.garnodor.zendator.Storages;
import com.garnodor.zendator.cms.model.Episode;
import com.garnodor.zendator.cms.model.Movie;
import com.garnodor.zendator.cms.model.TvSeries;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.apache.http.HttpStatus;
import com.garnodor.zendator.cms.model.FAQ;
import com.garnodor.zendator.cms.model.PromoBanner;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicNameValuePair;
import com.garnodor.zendator.cms.model.BestVideo;
import com.garnodor.zendator.cms.model.MovieList;
import com.garnodor.zendator.cms.model.NewWork;
import com.garnodor.zendator.cms.model.NewWorkList;
import java.net.URLEncoder;
import com.garnodor.zendator.cms.model.Theme;
import com.garnodor.zendator.cms.model.ThemeList;
import com.garnodor.zendator.cms.model.TvSeriesList;
import com.garnodor.zendator.cms.model.Video;
import android.util.SparseArray;
import com.garnodor.zendator.cms.model.Sex;

/**
 * Deprecation warnings are silenced for the whole class because it is built on the Apache HTTP
 * client types (DefaultHttpClient, ThreadSafeClientConnManager, SSLSocketFactory, BasicHttpParams
 * and the rest), which the Android platform marks deprecated; removing this line only brings the
 * warnings back and changes nothing at run time.
 */
@SuppressWarnings("deprecation")
public class CmsClient {
	/**
	 * Sent as the Referer header only by the coupon and signup requests; every other method passes
	 * its own literal host string, so changing this value does not affect them.
	 */
	public static final String REFERER = "lessonapp.example";

	/**
	 * Log tag used by the coupon methods and signup; the remaining methods log under their own
	 * literal tags, so filtering the log by this tag shows only those calls.
	 */
	private static final String TAG = "cmslog";
	/**
	 * Value of the response's "result" field that parseCoupon treats as success; the comparison is
	 * exact and case-sensitive, so any other text, including "ok", produces the single error
	 * Coupon.
	 */
	private static final String OK = "OK";

	// https 관련 필드
	private static final String BASE_URL = "https://cms.lessonapp.example"; 

	// http
	public static final String CHECK_URL = "http://mng.lessonapp.example:8080/checkplus_main.jsp";
	public static String HARRY_POTTER;

	/**
	 * A request goes to the URL its method names; the system property "cms.base" (for instance a stand-in
	 * server) points all of them at one server, with the path and query the code gives.
	 */
	static String cmsUrl(String url) {
		// The property is read on every call rather than cached, so setting or clearing it takes
		// effect at the next request without rebuilding the HTTP client.
		String base = System.getProperty("cms.base");
		return base == null ? url : base + url.substring(url.indexOf('/', url.indexOf("//") + 2));
	}

	/**
	 * Applied by initHttpClient through setTimeoutMillis to both the connect timeout and the
	 * socket read timeout, so a request can wait up to 10 seconds to connect and then up to 10
	 * seconds between bytes of the answer.
	 */
	private static final int DEFAULT_TIMEOUT = 10_000; // milliseconds

	// singleton instance
	private static CmsClient sInstance;

	// used to http connection
	private HttpClient mHttpClient;
	/**
	 * Built by setupHttps and handed to the DefaultHttpClient constructor; initHttpClient nulls it
	 * after shutting down the old client so that a failed setup is seen as null and the
	 * default-client branch is taken.
	 */
	private ThreadSafeClientConnManager mThreadSafeClientConnManager;
	/**
	 * Protocol parameters (HTTP/1.1, UTF-8 content charset) given to both the connection manager
	 * and the client; setupHttps assigns it before building the manager, and only the manager
	 * being non-null decides whether the custom client is built.
	 */
	private HttpParams mHttpParams;
	private ClientConnectionManager mClientConnectionManager;
	/**
	 * Context saved by checkWatchEnable so that a dialog button pressed later can open the
	 * age-check WebViewDialog on it through showCheckAgeDialog; it holds the context from the most
	 * recent check.
	 */
	private Context mReturnActivity;

	// error code and error message
	private int mErrorCode;
	/**
	 * Body text of the last response that failed with a status other than 200 or 201, or the empty
	 * string after initHttpClient; always written together with mErrorCode, which holds that
	 * response's status.
	 */
	private String mErrorMessage;

	// 등록된 기기 정보 리스트
	private List<Device> mRegisteredDeviceList;

	/**
	 * True only after loginWithDeviceId has parsed a successful answer, false after logout or
	 * logoutForce; loadPurchaseListFromLocal checks it so file data never replaces lists fetched
	 * for a logged-in user.
	 */
	private boolean mIsLogin;
	/**
	 * Login id from the last successful login, null before it and after either logout; the coupon
	 * methods concatenate it into their query strings, and updatePurchase throws before any
	 * request when it is empty.
	 */
	private String mUserId;
	/**
	 * Age-check level: written by loginWithDeviceId and updateCheckAge from the server's check_age
	 * and by setCheckAge locally, and read by checkWatchEnable, where 0 means no age has been
	 * verified yet.
	 */
	private int mCheckAge;

	// 콘텐츠 구매 유무를 확인 할 때 사용하는 동기화 변수
	private Object mPurchaseSyncObj = new Object();

	/**
	 * Purchases whose category is anything but "series", such as movies and episodes; cleared and
	 * refilled in place by fetchAllPurchaseList or loadPurchaseListFromLocal and scanned by the
	 * isProductPurchased and getProductPurchasedDate overloads.
	 */
	private List<Purchase> mContentPurchaseList;
	/**
	 * Purchases with category "series"; getAllPurchaseList gives each one's TvSeries the episode
	 * list from a separate series request, which getProductPurchasedDate(String, String) walks to
	 * match episode ids.
	 */
	private List<Purchase> mTvSeriesPurchaseList;

	/**
	 * Private so the only instance comes from getInstance. The client is built first, then the
	 * three lists; later code only clears and refills these lists and never replaces them, so
	 * references handed out by the getters stay valid.
	 */
	private CmsClient() {
		initHttpClient();
		mRegisteredDeviceList = new ArrayList<>();
		mContentPurchaseList = new ArrayList<>();
		mTvSeriesPurchaseList = new ArrayList<>();
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards, so login
	 * state, device list, checked age and purchase lists are shared by every caller of this class.
	 */
	public static CmsClient getInstance() {
		if (sInstance == null) {
			sInstance = new CmsClient();
		}
		return sInstance;
	}

	/**
	 * Rebuilds the HTTP client in a fixed order: reset the error fields, shut down the old
	 * client's connection manager, try the HTTPS setup, pick the custom or default client, and
	 * only then set the timeouts, because setTimeoutMillis writes into the params of whichever
	 * client is current.
	 */
	private void initHttpClient() {
		// error초기화를 해주지 않으면 이전의 에러 코드가 남아있을 수 있기 때문에
		setErrorCodeAndMessage(HttpURLConnection.HTTP_OK, "");

		// Skipped on the first call from the constructor, when no client exists yet; on a rebuild
		// the old manager's pooled connections are closed, and the old client is replaced below on
		// every path so it is never used after shutdown.
		if (mHttpClient != null) {
			mHttpClient.getConnectionManager().shutdown();
			// Cleared so that if setupHttps throws before creating a new manager, the check below
			// sees null and falls back instead of handing the shut-down manager to a new client.
			mThreadSafeClientConnManager = null;
		}
		setupHttps();
		// Both values are needed to build the custom client. setupHttps assigns the params before
		// the manager, so an exception between the two leaves the params set but the manager null,
		// which still leads to the fallback branch.
		if (mThreadSafeClientConnManager != null && mHttpParams != null) {
			mHttpClient = new DefaultHttpClient(mThreadSafeClientConnManager, mHttpParams);
			// Lets a redirect chain revisit a URL it has already visited instead of failing with a
			// circular-redirect error from the library.
			mHttpClient.getParams().setParameter("http.protocol.allow-circular-redirects",
					true);
		} else {
			// Fallback taken when the CA trust store or socket factory could not be set up; it
			// uses the library's own default scheme registry and connection manager, and the
			// timeouts below are still applied to it.
			mHttpClient = new DefaultHttpClient();
		}

		// Must come after mHttpClient has been assigned on both branches, since setTimeoutMillis
		// reads mHttpClient.getParams(); a timeout changed earlier through setTimeoutMillis is
		// reset to 10 seconds here.
		setTimeoutMillis(DEFAULT_TIMEOUT);
	}

	/**
	 * Prepares the HTTPS pieces used by initHttpClient: an SSL socket factory trusting the
	 * device's CA store, protocol params, and a thread-safe manager registering http on port 80
	 * and https on 443. Any exception is printed and leaves mThreadSafeClientConnManager null,
	 * which makes initHttpClient use a default client.
	 */
	private void setupHttps() {
		try {
			// "AndroidCAStore" is the Android key store type that holds the system's and user's
			// trusted CA certificates; it is loaded with no input stream, so its contents come
			// from the platform rather than a file.
			KeyStore trustStore = KeyStore.getInstance("AndroidCAStore");
			trustStore.load(null, null); // key가 있으면 패스워드 입력
			SSLSocketFactory socketFactory = new SSLSocketFactory(trustStore);

			// Browser-compatible verification lets a wildcard certificate name match subdomains at
			// any depth, whereas the strict verifier accepts a wildcard for one level only.
			socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			// These params become the defaults for every request sent through the client built
			// from them: HTTP/1.1 and a UTF-8 content charset for entities that do not name their
			// own.
			BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			mHttpParams = params;

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", socketFactory, 443));

			// The thread-safe manager lets several threads send requests through the one shared
			// client at the same time, each borrowing a separate pooled connection.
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
	 * Sets both the connect and the socket read timeout on the current client's params.
	 * initHttpClient calls this with DEFAULT_TIMEOUT, so a different value set here is replaced
	 * whenever the client is rebuilt by login, resetPassword, logout or logoutForce.
	 */
	public void setTimeoutMillis(int millis) {
		HttpParams params = mHttpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, millis);
		HttpConnectionParams.setSoTimeout(params, millis);
	}

	public int getCheckAge() {
		return mCheckAge;
	}

	/**
	 * Changes only the local value; updateCheckAge is the method that also sends the level to the
	 * server and stores the value the server returns.
	 */
	public void setCheckAge(int checkAge) {
		mCheckAge = checkAge;
	}

	public String getUserId() {
		return mUserId;
	}

	/**
	 * HTTP status of the last response that failed with a status other than 200 or 201, or 200
	 * after initHttpClient; exceptions, missing bodies and unparsable JSON do not change it, so
	 * after such a failure it may describe an older request.
	 */
	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	/**
	 * Writes both fields together so the code and message always come from the same failure.
	 */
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
		// Returns without storing anything for 200 and 201, since some endpoints answer 201 on
		// success. For example, if signup receives 200 it returns false, but this method leaves
		// the previous code and message in place and only logs the warning.
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED) {
			Log.w(TAG, "this http response isn't error.");
			return;
		}

		// Stays empty when the response has no entity or reading it fails, so a real error can be
		// stored with an empty message.
		String errorString = "";
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			try {
				// The whole error body becomes the message; for example a 404 whose body is
				// {"error":"x"} is stored as code 404 with that JSON text as the message.
				errorString = Util.convertToString(entity.getContent());
			} catch (java.lang.IllegalStateException e) {
				e.printStackTrace();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}

		setErrorCodeAndMessage(statusCode, errorString);
	}

	/**
	 * Returns the live list, not a copy: setRegisteredDeviceList clears and refills this same
	 * object and both logout methods clear it, so anyone holding the reference sees those changes.
	 */
	public List<Device> getRegisteredDeviceList() {
		return mRegisteredDeviceList;
	}

	/**
	 * Copies the entries into the existing list, then checks whether this device's id is among
	 * them and stores the answer in Settings, so the flag always matches the list just set. The
	 * argument must be a different list object: passing the one from getRegisteredDeviceList
	 * empties it, because clear runs before addAll on the same list.
	 */
	public void setRegisteredDeviceList(List<Device> deviceList) {
		mRegisteredDeviceList.clear();
		mRegisteredDeviceList.addAll(deviceList);

		// 자신의 기기가 등록되었는지 검사
		boolean isDeviceRegistered = isDeviceRegistered(Settings.getInstance().getDeviceId());
		Settings.getInstance().setIsDeviceRegistered(isDeviceRegistered);
	}

	/**
	 * Linear scan comparing each stored id to the argument with equals; a null myDeviceId never
	 * matches, because equals(null) is false.
	 */
	public boolean isDeviceRegistered(String myDeviceId) {
		for (Device device : mRegisteredDeviceList) {
			if (device.getId().equals(myDeviceId)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Live list read without holding mPurchaseSyncObj; fetchAllPurchaseList and
	 * loadPurchaseListFromLocal clear and refill this same object.
	 */
	public List<Purchase> getContentPurchaseList() {
		return mContentPurchaseList;
	}

	/**
	 * Live list of series purchases, refilled in place in the same way as the content list.
	 */
	public List<Purchase> getTvSeriesPurchaseList() {
		return mTvSeriesPurchaseList;
	}

	/**
	 * 로그인 유무를 확인한다.
	 * 
	 * @return 로그인 되어 있으면 true, 아니면 false
	 */
	public boolean isLogin() {
		// Reports only the local flag; no request is made, so a session that expired on the server
		// still reads as logged in here until logout or logoutForce runs.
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
		// Registers a coupon code with a GET request and passes the JSON answer to parseCoupon, so
		// the result has the same shapes as getCouponList: on result "OK" the user's coupons, or
		// one Coupon holding only the block flag when there are none; otherwise one Coupon
		// carrying the errcode. Null means a transport, status or parse failure.
		InputStream is = null;
		try {
			String url;

			// Values are joined without URL encoding, which is why the coupon code must not
			// contain spaces: HttpGet rejects such a URL with an IllegalArgumentException, which
			// none of the catch clauses below handle.
			String user_idStr = "?user_id=" + CmsClient.getInstance().getUserId();
			String device_idStr = "&device_id=" + Settings.getInstance().getDeviceId();
			String couponNumStr = "&code=" + couponNum;
			// Only the base path goes through cmsUrl; the query is appended afterwards, so a base
			// override keeps all three parameters.
			url = cmsUrl(BASE_URL + "/api/v.1.0/app/data/regcoupon") + user_idStr + device_idStr + couponNumStr;

			HttpGet httpGet = new HttpGet(url);

			httpGet.addHeader("Referer", REFERER);
			httpGet.addHeader("User-Agent", Util.getHttpUserAgent());

			// Blocking network call on the shared client; on Android it must run off the main
			// thread, where the platform throws NetworkOnMainThreadException. A status other than
			// 200 stores the code and body through setErrorCodeAndMessage and returns null, while
			// a null status line returns null without touching the error fields.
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

			// The body is read fully and closed at once; the finally block closes the stream again
			// on every path, which covers the returns and exceptions that can happen between
			// getContent and here.
			String jsonStr = Util.convertToString(is);
			is.close();

			// A body that is not a JSON object throws JSONException, caught below, and the method
			// returns null. A missing required key inside parseCoupon comes back through
			// rethrowUnchecked as the same JSONException object, so that catch clause handles it
			// too.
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

		// Turns a coupon answer into a list that is never empty: result "OK" with coupons gives
		// one Coupon per entry, "OK" with an empty array gives a single blank Coupon carrying only
		// the block flag, and any other result gives a single Coupon carrying only the errcode.
		// Callers tell these cases apart by which fields are set.
		String result;
		String errorCode;
		String block;

		try {
			result = jsonObj.getString("result");
			// errcode is required even when the result is OK; an answer without it throws here,
			// before the result is checked.
			errorCode = jsonObj.getString("errcode");

			try {
				// block is optional: when the key is missing getString throws, the exception is
				// printed, and "N" is used instead.
				block = jsonObj.getString("block");
			} catch (Exception e) {
				e.printStackTrace();
				block = "N";
			}

			// Built fresh on each call, so the caller owns the returned list.
			List<Coupon> couponList = new ArrayList<Coupon>();

			if (result.equals(OK)) {
				// success

				JSONArray couponArray = jsonObj.getJSONArray("coupons");

				if (couponArray.length() > 0) {
					for (int i = 0; i < couponArray.length(); i++) {
						Coupon coupon = new Coupon();
						JSONObject couponJsonObj = couponArray.getJSONObject(i);
						// code, device_id, end_date, event_title, id, status, content_id, reg_date
						// and reg_time are required: any one missing throws and discards the whole
						// list, while content_name and event_status are optional and skipped
						// quietly.
						coupon.setCouponNum(couponJsonObj.getString("code"));
						coupon.setDeviceId(couponJsonObj.getString("device_id"));
						coupon.setDate(couponJsonObj.getString("end_date"));
						coupon.setContent(couponJsonObj.getString("event_title"));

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

						// org.json's getInt also accepts a numeric string, so an id sent as "17"
						// becomes 17; non-numeric text throws.
						coupon.setId(couponJsonObj.getInt("id"));
						coupon.setStatus(couponJsonObj.getString("status"));
						coupon.setContentId(couponJsonObj.getString("content_id"));
						// Every coupon gets the answer-level block value rather than a value of
						// its own.
						coupon.setBlock(block);
						// reg_date and reg_time are joined directly with no separator, so a date
						// text "d" and time text "t" are stored as "dt".
						coupon.setRegDate(couponJsonObj.getString("reg_date") + couponJsonObj.getString("reg_time"));
						couponList.add(coupon);
					}
				} else {
					// An empty coupon array still yields one element so the caller can read the
					// block flag; all its other fields stay at Coupon's defaults.
					Coupon coupon = new Coupon();
					coupon.setBlock(block);
					couponList.add(coupon);
				}
			} else {
				// failed
				Coupon coupon = new Coupon();
				// On a failed result only the error code is set; no coupons are read, even if the
				// answer contains a coupons array.
				coupon.setError(errorCode);
				couponList.add(coupon);
			}

			return couponList;
		} catch (Throwable t) {
			// Any failure, checked or not, is thrown again unchanged; rethrowUnchecked lets the
			// checked JSONException leave without a throws clause, and the throw keyword only
			// satisfies the compiler, since that call never returns normally.
			throw rethrowUnchecked(t);
		}
	}

	/*
	 * 쿠폰 등록결과를 string으로 알려줌.
	 */
	private String parseUseCoupon(JSONObject jsonObj) {
		try {
			// The errcode text is the whole result of using a coupon; a missing key reaches
			// requestCoupon as a JSONException, which its catch clause turns into null.
			return jsonObj.getString("errcode");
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
		// Same request and parsing steps as registerCoupon without the code parameter, so its
		// results take the same shapes from parseCoupon; null means a transport, status or parse
		// failure.
		InputStream is = null;
		try {
			String url;

			String user_idStr = "?user_id=" + CmsClient.getInstance().getUserId();
			String device_idStr = "&device_id=" + Settings.getInstance().getDeviceId();
			url = cmsUrl(BASE_URL + "/api/v.1.0/app/data/listcoupon") + user_idStr + device_idStr;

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
		// Uses a coupon by its numeric id from the coupon list (not its code) for one content
		// item, sent unencoded as content_id; returns the server's errcode string, or null on any
		// failure.
		InputStream is = null;
		try {
			String url;

			String user_idStr = "?user_id=" + CmsClient.getInstance().getUserId();
			String device_idStr = "&device_id=" + Settings.getInstance().getDeviceId();
			// The int is appended as decimal text, e.g. id 42 becomes coupon_id=42.
			String couponIdStr = "&coupon_id=" + id;
			String contentStr = "&content_id=" + content;
			url = cmsUrl(BASE_URL + "/api/v.1.0/app/data/usecoupon") + user_idStr + device_idStr + couponIdStr + contentStr;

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
			// Only the errcode is returned; the caller reads success or failure from that code,
			// since a failed use still arrives with status 200 and is not stored as an error here.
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
		// Creates an account by posting the user as JSON. Success requires exactly status 201; any
		// other status returns false, and because setErrorCodeAndMessage skips 200 and 201, a 200
		// answer returns false without changing the error fields.
		try {

			// JSON으로 만들기.

			String device_idStr = "?device_id=" + Settings.getInstance().getDeviceId();

			// The device id goes in the query, not in the JSON body.
			String url = cmsUrl(BASE_URL + "/api/v.1.0/app/data/users") + device_idStr;

			JSONObject jsonObj = new JSONObject();
			jsonObj.put("email", user.getEmail());
			jsonObj.put("password", user.getPassword());
			jsonObj.put("name", user.getName());
			// birthday is always sent, as an empty string when unknown, while sex, telephone and
			// region are left out of the body entirely when null.
			if (user.getBirthday() != null) {
				jsonObj.put("birthday", user.getBirthday());
			} else {
				jsonObj.put("birthday", "");
			}
			if (user.getSex() != null) {
				// Sex is sent as its enum ordinal, the same index parseUser uses to map back
				// through Sex.values(); reordering the enum constants changes the number sent and
				// the value read back.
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

			// The body is encoded as UTF-8 so names outside Latin-1 reach the server intact.
			StringEntity postEntity = new StringEntity(jsonString, HTTP.UTF_8);

			HttpPost httpPost = new HttpPost(url);
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.addHeader("Referer", REFERER);
			httpPost.addHeader("User-Agent", Util.getHttpUserAgent());
			httpPost.setEntity(postEntity);

			// No cookie or token is added by hand; the request relies on whatever the shared
			// client already holds.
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

			// the answer's body is not used; reading it frees the connection for the next request
			EntityUtils.consumeQuietly(res.getEntity());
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

	// Rethrows a checked exception without declaring it; callers write "throw rethrowUnchecked(t)".
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site, so the compiler sees no checked
		// exception to declare; at run time the cast is erased and the original Throwable, checked
		// or not, is thrown unchanged with its own stack trace.
		throw (T) thrown;
	}

	public User getUserInfo() {
        // Fetches the user resource at path users/0 and returns it parsed by parseUser, or null on
        // failure. No user id is sent: the request carries only the device id and whatever cookies
        // the shared client kept from the login.
        String requestURL = cmsUrl("https://cms.app-service.example/api/v.1.0/app/data/users/0");

		InputStream is = null;
		try {
            String params = "?device_id=" + Settings.getInstance().getDeviceId();
            requestURL += params;

			HttpGet getRequest = new HttpGet(requestURL);
			getRequest.addHeader("Referer", "app-service.example");
			getRequest.addHeader("User-Agent", Util.getHttpUserAgent());

			// A status other than 200 stores the error through setErrorCodeAndMessage; the other
			// early returns below leave the error fields as they were.
			HttpResponse response = mHttpClient.execute(getRequest);

			if (response.getStatusLine() == null) {
				Log.e("cms", "statusLine is null.");
				return null;
			}

			if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				Log.e("cms", "failed response of getUserInfo, statusCode: " + response.getStatusLine().getStatusCode());
				setErrorCodeAndMessage(response);
				return null;
			}

			if (response.getEntity() == null) {
				Log.e("cms", "not contains a entity");
				return null;
			}

			is = response.getEntity().getContent();
			if (is == null) {
				Log.e("cms", "inputstream is null");
				return null;
			}

			String text = Util.convertToString(is);
			// The stream is set to null right after closing, so the finally block's Util.close has
			// nothing left to close on the success path.
			is.close();
			is = null;

			JSONObject json = new JSONObject(text);
			// parseUser rethrows JSON errors unchecked; the JSONException clause below still
			// catches them because the thrown object is a JSONException.
			return parseUser(json);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			Util.close(is);
		}

		return null;
    }

    public int updateCheckAge(int checkAge) {
        // Sends a new age-check level with PUT and returns the level the server sends back, also
        // storing it in mCheckAge. 0 is returned for out-of-range input, for any failure, and for
        // an answer without check_age, so a result of 0 does not tell these cases from a real
        // level 0.
        String requestURL = cmsUrl("https://cms.app-service.example/api/v.1.0/app/data/checkage");

        // Only 0 through 4 are sent; for example 5 or -1 returns 0 at once, with no request and no
        // change to the error fields.
        if (checkAge < 0 || checkAge > 4) {
            return 0;
        }

        InputStream is = null;
        try {
            String params = "?device_id=" + Settings.getInstance().getDeviceId();
            requestURL += params;

            JSONObject json = new JSONObject();
            // The body holds only the new level; the user is identified by the device id in the
            // query and the client's session.
            json.put("check_age", checkAge);

            String jsonParams = json.toString();

            StringEntity entity = new StringEntity(jsonParams, HTTP.UTF_8);

            HttpPut putRequest = new HttpPut(requestURL);
            putRequest.addHeader("Content-Type", "application/json");
            putRequest.addHeader("Referer", "app-service.example");
            putRequest.addHeader("User-Agent", Util.getHttpUserAgent());
            putRequest.setEntity(entity);

            HttpResponse response = mHttpClient.execute(putRequest);

            if (response.getStatusLine() == null) {
                Log.e("cms", "statusLine is null.");
                return 0;
            }

            if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                Log.e("cms", "failed response of updateUserInfo, statusCode: " + response.getStatusLine().getStatusCode());
                setErrorCodeAndMessage(response);
                return 0;
            }

            if (response.getEntity() == null) {
                Log.e("cms", "not contains a entity");
                return 0;
            }

            is = response.getEntity().getContent();
            if (is == null) {
                Log.e("cms", "inputstream is null");
                return 0;
            }

            String text = Util.convertToString(is);
            is.close();
            is = null;

            json = new JSONObject(text);

            // mCheckAge changes only when the answer has a non-null check_age; otherwise the local
            // value stays and the method falls through to return 0.
            if (json.has("check_age") && !json.isNull("check_age")) {
                mCheckAge = json.getInt("check_age");
                return mCheckAge;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Util.close(is);
        }

        return 0;
    }

    /*
    * 시청 가능 여부 판단
    * 나이 정보가 없으면 본인인증을 요구하고,
    * 나이 정보가 있으면 컨텐츠 등급에 따라 시청 가능 여부를 판단한다.
    */
    public boolean checkWatchEnable(Context context, int safeLevel) {
	    // Decides from the content's safeLevel and the stored age level whether playback may
	    // start. On refusal it shows a dialog and returns false at once, so the caller gets its
	    // answer before the user picks a button; the context is kept in mReturnActivity for the
	    // age-check dialog a button may open later. Both dialogs are shown with
	    // setCanceledOnTouchOutside(false), so a tap outside does not close them.
	    int checkAge = CmsClient.getInstance().getCheckAge();
        mReturnActivity = context;

	    // safeLevel 0 content always plays. Rated content (safeLevel above 0) with checkAge 0,
	    // meaning no age verified yet, asks the user to verify; for example safeLevel 2 with
	    // checkAge 0 ends here rather than in the age table below.
	    if (safeLevel > 0 && checkAge == 0) {
            new AlertDialog.Builder(context)
                    .setTitle("본인 인증")
                    .setMessage("정부 지침에 따라, 나이에 제한이 있는 컨텐츠는 본인 인증이 필요합니다. 본인인증은 최초 1회만 필요합니다. 인증 완료 후 '확인' 버튼을 꼭 누르셔야합니다.")
                    .setPositiveButton("본인인증", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            showCheckAgeDialog();
                        }
                    })
                    .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show()
                    .setCanceledOnTouchOutside(false);

            return false;
        }

        // 컨텐츠 재생 가능 여부 판별
        if ((safeLevel == 1 && checkAge == 1) ||
            (safeLevel == 2 && checkAge < 3) ||
            (safeLevel == 3 && checkAge < 4)) {
            // Reached only with checkAge non-zero. safeLevel 1 refuses checkAge 1, safeLevel 2
            // refuses 1 and 2, safeLevel 3 refuses 1 to 3; for example safeLevel 3 with checkAge 3
            // is refused and with 4 allowed, and safeLevel 4 or above always passes. In this
            // dialog the positive button only dismisses and the negative one opens the age check,
            // the reverse of the first dialog.
            new AlertDialog.Builder(context)
                    .setTitle("시청 불가")
                    .setMessage("시청할 수 있는 나이가 아닙니다. 시청하시려면, 본인인증이 필요합니다. 본인 인증이 끝나면 '확인' 버튼을 꼭 누르셔야합니다.")
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("본인인증", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            showCheckAgeDialog();
                        }
                    })
                    .show()
                    .setCanceledOnTouchOutside(false);

            return false;
        }

	    // Reached when safeLevel is 0, or when the stored level is high enough for the content's
	    // level.
	    return true;
    }

    private void showCheckAgeDialog() {
        // Opens the age-check web view on the context saved by the last checkWatchEnable call,
        // full screen width and the screen height minus 25 dp. For example, if Util.dipToPixels
        // returns 75 for 25 dp on a 1080 by 1920 screen, the dialog is 1080 by 1845; a fractional
        // pixel value is cut off by the int cast.
        WebViewDialog dlg = new WebViewDialog(mReturnActivity);
        Point pt = Util.getScreenSize();
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                pt.x,
                pt.y - (int) Util.dipToPixels(mReturnActivity, 25)
        );
        dlg.setDialogWidth(param);
        dlg.show();
    }

    public User updateUserInfo(User user) {
        // Sends changed profile fields with PUT and returns the User parsed from the answer, or
        // null. A null user returns null before any request and leaves the error fields alone.
        String requestURL = cmsUrl("https://cms.app-service.example/api/v.1.0/app/data/users/0");

        if (user == null)
        	return null;

		InputStream is = null;
		try {
            String params = "?device_id=" + Settings.getInstance().getDeviceId();
            requestURL += params;

			JSONObject json = new JSONObject();
			// The password is included only when non-empty; name, telephone and region only when
			// non-null; birthday always, empty when null, as in signup. Email is never part of
			// this body.
			if (! Util.isEmpty(user.getPassword()))
				json.put("password", user.getPassword());
			if (user.getName() != null)
				json.put("name", user.getName());
			if (user.getBirthday() != null)
				json.put("birthday", user.getBirthday());
			else
				json.put("birthday", "");
			// Sex travels as its ordinal, matching the index parseUser reads back.
			if (user.getSex() != null)
				json.put("sex", user.getSex().ordinal());
			if (user.getTelephone() != null)
				json.put("telephone", user.getTelephone());
			if (user.getRegion() != null)
				json.put("region", user.getRegion());
			String jsonParams = json.toString();

			StringEntity entity = new StringEntity(jsonParams, HTTP.UTF_8);

			HttpPut putRequest = new HttpPut(requestURL);
			putRequest.addHeader("Content-Type", "application/json");
			putRequest.addHeader("Referer", "app-service.example");
			putRequest.addHeader("User-Agent", Util.getHttpUserAgent());
			putRequest.setEntity(entity);

			// The answer is expected to echo the stored profile, which parseUser turns into a new
			// User; the argument object itself is not updated.
			HttpResponse response = mHttpClient.execute(putRequest);

			if (response.getStatusLine() == null) {
				Log.e("cms", "statusLine is null.");
				return null;
			}

			if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				Log.e("cms", "failed response of updateUserInfo, statusCode: " + response.getStatusLine().getStatusCode());
				setErrorCodeAndMessage(response);
				return null;
			}

			if (response.getEntity() == null) {
				Log.e("cms", "not contains a entity");
				return null;
			}

			is = response.getEntity().getContent();
			if (is == null) {
				Log.e("cms", "inputstream is null");
				return null;
			}

			String text = Util.convertToString(is);
			is.close();
			is = null;

			json = new JSONObject(text);
			return parseUser(json);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Util.close(is);
		}

		return null;
    }

    public List<Device> login(String userId, String password, String region) {
    	// Logs in as this device, taking the device id from Settings.
    	return loginWithDeviceId(userId, password, region, Settings.getInstance().getDeviceId());
    }

	/**
     * log in with the given device id and fetch the registered device list
     *
     * @param userId id(email) which user input
     * @param password password which user input
     * @param region user's region which selected
     * @param deviceId device id
     * @return  returns the registered device list if successful. otherwise return null.
     */
    public List<Device> loginWithDeviceId(String userId, String password, String region, String deviceId) {
        // Posts the credentials and, on status 200, updates shared state in a fixed order: check
        // age, device list together with the Settings registered flag, login flag and user id, the
        // billing account name, the saved credentials in Settings, and finally the purchase lists
        // through a further blocking request.
        String requestURL = cmsUrl("https://cms.app-service.example/api/v.1.0/app/auth/login");

		InputStream is = null;
		try {
            // The given device id is sent here in place of the one in Settings, so a login can be
            // made on behalf of another device id.
            String params = "?device_id=" + deviceId;
            requestURL += params;

			JSONObject json = new JSONObject();
			json.put("email", userId);
			json.put("password", password);
			json.put("region", region);
			String jsonParams = json.toString();

			StringEntity entity = new StringEntity(jsonParams, HTTP.UTF_8);

			HttpPost postRequest = new HttpPost(requestURL);
			postRequest.addHeader("Content-Type", "application/json");
			postRequest.addHeader("Referer", "app-service.example");
			postRequest.addHeader("User-Agent", Util.getHttpUserAgent());
			postRequest.setEntity(entity);

            // Rebuilt after the request is built but before it runs, so the login goes out on a
            // fresh client with cleared error fields and an empty cookie store, and any session
            // cookie the answer sets is kept for the calls that follow.
            initHttpClient();

			HttpResponse response = mHttpClient.execute(postRequest);

            if (response.getStatusLine() == null) {
				Log.e("cms", "statusLine is null.");
				return null;
			}

			if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				Log.e("cms", "failed response of login, statusCode: " + response.getStatusLine().getStatusCode());
				setErrorCodeAndMessage(response);
				return null;
			}

			if (response.getEntity() == null) {
				Log.e("cms", "not contains a entity");
				return null;
			}

			is = response.getEntity().getContent();
			if (is == null) {
				Log.e("cms", "inputstream is null");
				return null;
			}

			String text = Util.convertToString(is);
			is.close();
			is = null;

			List<Device> devices = new ArrayList<>();

			json = new JSONObject(text);
			// check_age is taken only when present and non-null; otherwise mCheckAge keeps the
			// value it had before this login.
			if (json.has("check_age") && !json.isNull("check_age"))
				mCheckAge = json.getInt("check_age");

			// A missing or null devices key gives an empty list, and setRegisteredDeviceList then
			// marks this device as not registered.
			if (json.has("devices") && !json.isNull("devices")) {
				JSONArray array = json.getJSONArray("devices");
				for (int i = 0; i < array.length(); i++) {
					Device device = parseDevice(array.getJSONObject(i));
					if (device != null)
						devices.add(device);
				}
			}

            // Copies the parsed devices into the shared list and updates the registered flag in
            // Settings.
            setRegisteredDeviceList(devices);

            // set states
	        mIsLogin = true;
			mUserId = userId;
			// The user id is passed to the billing singleton as its account name.
			GoogleBilling.getInstance().setAccountName(mUserId);

            // save id and password
			Settings.getInstance().setId(userId);
			// Saved only after the server has accepted them, so a failed login never overwrites
			// stored credentials.
			Settings.getInstance().setPassword(password);

            // on login, update purchase list
            fetchAllPurchaseList();

			// The purchase fetch above runs inside this call, so login returns only after it; a
			// failed fetch keeps the old purchase lists and does not change this result.
			return devices;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Util.close(is);
		}

		return null;
    }

    public boolean resetPassword(String email) {
        // Asks the server to start a password reset for the email. Success is status 200, with the
        // body read and discarded so the connection goes back to the pool; any other status stores
        // the error and returns false.
        String requestURL = cmsUrl("https://cms.app-service.example/auth/reset");

		InputStream is = null;
		try {
            String params = "?device_id=" + Settings.getInstance().getDeviceId();
            requestURL += params;

			JSONObject json = new JSONObject();
			json.put("email", email);
			String jsonParams = json.toString();
			StringEntity entity = new StringEntity(jsonParams, HTTP.UTF_8);

			HttpPost postRequest = new HttpPost(requestURL);
			postRequest.addHeader("Content-Type", "application/json");
			postRequest.addHeader("Referer", "app-service.example");
			postRequest.addHeader("User-Agent", Util.getHttpUserAgent());
			postRequest.setEntity(entity);

            // The client is rebuilt before sending, so any logged-in session held by the old
            // client is dropped and the error fields are reset as a side effect.
            initHttpClient();
			HttpResponse response = mHttpClient.execute(postRequest);

            if (response.getStatusLine() == null) {
				Log.e("cms", "statusLine is null.");
				return false;
			}
            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				EntityUtils.consumeQuietly(response.getEntity());
				return true;
			} else {
				Log.e("cms", "failed response of resetPassword, statusCode: " + response.getStatusLine().getStatusCode());
				setErrorCodeAndMessage(response);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Util.close(is);
		}

        return false;
    }

    /**
     * 회원탈퇴 API
     */
    public boolean unregister() {
        // Removes the account with a GET request; on status 200 it calls logoutForce to clear
        // local login state without a second request.
        String requestURL = cmsUrl("https://cms.app-service.example/api/v.1.0/app/auth/unregister");

		InputStream is = null;
		try {
            String params = "?device_id=" + Settings.getInstance().getDeviceId();
            requestURL += params;

			HttpGet getRequest = new HttpGet(requestURL);
			getRequest.addHeader("Content-Type", "application/json");
			getRequest.addHeader("Referer", "app-service.example");
			getRequest.addHeader("User-Agent", Util.getHttpUserAgent());

			HttpResponse response = mHttpClient.execute(getRequest);
			if (response.getStatusLine() == null) {
				Log.e("cms", "statusLine is null.");
				return false;
			}
			if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				Log.e("cms", "failed response of unregister, statusCode: " + response.getStatusLine().getStatusCode());
				setErrorCodeAndMessage(response);
				return false;
			}

            // Local state is cleared only after the server has confirmed; any failure returns
            // false and leaves the user logged in locally.
            logoutForce();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
            return false;
        } catch (ClientProtocolException e) {
			e.printStackTrace();
            return false;
        } catch (IOException e) {
			e.printStackTrace();
            return false;
        } finally {
			Util.close(is);
		}

        return true;
    }

	
	
	
	

	/**
	 * Tells the server to log out and, only on status 200, clears the device list, login flag and
	 * user id and rebuilds the client; the purchase lists and the checked age are kept.
	 */
	public boolean logout() {

		try {
			
			String query = "?device_id=" + Settings.getInstance().getDeviceId();
			String uri = cmsUrl("https://cms.contentservice.example/api/v.1.0/app/auth/logout") + query;
			HttpGet get = new HttpGet(uri);
			get.addHeader("Referer", "contentservice.example");
			get.addHeader("User-Agent", Util.getHttpUserAgent());
			
			HttpResponse response = mHttpClient.execute(get);

			if(response.getStatusLine() == null) {
				Log.e("CmsClient", "statusLine is null.");
				return false;
			}		

			if(response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				Log.e("CmsClient", "failed response of logout, statusCode: " + response.getStatusLine().getStatusCode());
				
				setErrorCodeAndMessage(response);
				return false;
			}
			
			// The body is never read; rebuilding the client below shuts down its connection
			// manager, which discards this connection and any stored cookies.
			mRegisteredDeviceList.clear();

			mIsLogin = false;
			mUserId = null;
			
			// when logout, init httpclient
			initHttpClient();
			
			return true;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Clears the same local state as logout without contacting the server; unregister uses it once
	 * the account is gone.
	 */
	public void logoutForce() {
		
		mRegisteredDeviceList.clear();

		mIsLogin = false;
		mUserId = null;
		
		// when logout, init httpclient
		initHttpClient();
	}

	/**
	 * Fetches the registered devices; unlike updateDevices it does not store them in
	 * mRegisteredDeviceList or update the Settings flag, so the caller just gets a fresh list, or
	 * null on failure.
	 */
	public List<Device> getDevices() {

		try {
			
			String query = "?device_id=" + Settings.getInstance().getDeviceId();
			String uri = cmsUrl("https://cms.contentservice.example/api/v.1.0/app/data/users/0/devices") + query;
			HttpGet get = new HttpGet(uri);
			get.addHeader("Referer", "contentservice.example");
			get.addHeader("User-Agent", Util.getHttpUserAgent());
			
			HttpResponse response = mHttpClient.execute(get);

			if(response.getStatusLine() == null) {
				Log.e("CmsClient", "statusLine is null.");
				return null;
			}		

			if(response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				Log.e("CmsClient", "failed response of getDevices, statusCode: " + response.getStatusLine().getStatusCode());
				
				setErrorCodeAndMessage(response);
				return null;
			}

			if( response.getEntity() == null ){
				Log.e("CmsClient", "not contains a entity");
				return null;
			}
			
			InputStream instream = response.getEntity().getContent();
			if( instream == null ){
				Log.e("CmsClient", "inputstream is null");
				return null;
			}
			
			String content;
			// The inner try and finally close the stream even when reading throws, and the outer
			// IOException clause then reports the failure.
			try {
				content = Util.convertToString(instream);
			} finally {
				instream.close();
			}

			List<Device> devices = new ArrayList<Device>();
			
			JSONObject rootJson = new JSONObject(content);
			// A missing or null devices key gives an empty list rather than null, so null from
			// this method always means a failure.
			if( rootJson.has("devices") && !rootJson.isNull("devices") ) {
				JSONArray jsonArray = rootJson.getJSONArray("devices");
				for(int i=0; i<jsonArray.length(); i++) {
					Device device = parseDevice(jsonArray.getJSONObject(i));
					if(device == null)
						continue;
					
					devices.add(device);
				}
			}

			return devices;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Registers one push token and unregisters up to two others in a single PUT; with all three
	 * empty it returns null without a request. On status 200 the parsed device list replaces
	 * mRegisteredDeviceList only when the answer has a devices key, but the list is returned
	 * either way.
	 */
	public List<Device> updateDevices(String regFcmToken, String unregFcmToken1, String unregFcmToken2) {
		
		if( Util.isEmpty(regFcmToken) == true 
				&& Util.isEmpty(unregFcmToken1) == true
				&& Util.isEmpty(unregFcmToken2) == true )
			return null;

		InputStream in = null;
		
		try {
			
			String query = "?device_id=" + Settings.getInstance().getDeviceId();
			String uri = cmsUrl("https://cms.contentservice.example/api/v.1.0/app/data/users/0/devices") + query;

			// The model name gets a "[google]" suffix, so model "X" is sent as "X[google]"; an
			// empty model is sent as "Unknown" with no suffix.
			String deviceModel = Build.MODEL;
			if(Util.isEmpty(deviceModel))
				deviceModel = "Unknown";
			else 
				deviceModel += "[google]";
			
			JSONObject jsonBody = new JSONObject();
			jsonBody.put("device_type", deviceModel);
			
			// Each token key is added only when its argument is non-empty, so the body names only
			// the operations asked for; device_type is always present.
			if( Util.isEmpty(regFcmToken) == false )
				jsonBody.put("reg", regFcmToken);
			
			if( Util.isEmpty(unregFcmToken1) == false )
				jsonBody.put("unreg1", unregFcmToken1);
			
			if( Util.isEmpty(unregFcmToken2) == false )
				jsonBody.put("unreg2", unregFcmToken2);
			
			// UTF-8 given by name, the same encoding the other requests use through HTTP.UTF_8.
			StringEntity requestEntity = new StringEntity(jsonBody.toString(), "UTF-8");

			HttpPut put = new HttpPut(uri);
			put.addHeader("Content-Type", "application/json");
			put.addHeader("Referer", "contentservice.example");
			put.addHeader("User-Agent", Util.getHttpUserAgent());
			put.setEntity(requestEntity);

			HttpResponse response = mHttpClient.execute(put);

			if(response.getStatusLine() == null) {
				Log.e("CmsClient", "statusLine is null.");
				return null;
			}		

			if(response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				Log.e("CmsClient", "failed response of updateDevices, statusCode: " + response.getStatusLine().getStatusCode());
				
				setErrorCodeAndMessage(response);
				return null;
			}

			if( response.getEntity() == null ){
				Log.e("CmsClient", "not contains a entity");
				return null;
			}
			
			in = response.getEntity().getContent();
			if( in == null ){
				Log.e("CmsClient", "inputstream is null");
				return null;
			}
			
			String content = Util.convertToString(in);
			in.close();
			
			List<Device> devices = new ArrayList<Device>();

			JSONObject rootJson = new JSONObject(content);
			if( rootJson.has("devices") && !rootJson.isNull("devices") ) {
				JSONArray jsonArray = rootJson.getJSONArray("devices");
				for(int i=0; i<jsonArray.length(); i++) {
					Device device = parseDevice(jsonArray.getJSONObject(i));
					if(device == null)
						continue;
					
					devices.add(device);
				}
				
				setRegisteredDeviceList(devices);
			}
			
			return devices;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			Util.close(in);
		}
		
		return null;
	}

	public boolean isProductPurchased(String productId) {
		
		// A null product id returns false without scanning either list.
		if( productId == null )
			return false;
		
		// Exact string match against content purchases first, then series purchases; the first
		// match ends the search.
		for(Purchase p : mContentPurchaseList) {
			if(productId.equals(p.getProductId()))
				return true;
		}

		for(Purchase p : mTvSeriesPurchaseList) {
			if(productId.equals(p.getProductId()))
				return true;
		}
		
		return false;
	}

	/**
	 * Three ways to own an episode, tried in order: its own product id found in either list, a
	 * content purchase whose video id equals the episode id, or a series purchase whose series id
	 * equals the episode's season id.
	 */
	public boolean isProductPurchased( Episode episode ) {
		
		if( isProductPurchased(episode.getProductId()) )
			return true;

		String id = episode.getId();
		if( id != null ) {
			for(Purchase p : mContentPurchaseList) {
				if(id.equals(p.getVideo().getId()))
					return true;
			}
		}
		
		// The season id is the series id that parseTvSeries writes into each of its episodes, so
		// an episode loaded as part of a series is found through a purchase of the whole series.
		id = episode.getSeasonId();
		if( id != null ) {
			for(Purchase p : mTvSeriesPurchaseList) {
				if(id.equals(p.getTvSeries().getId()))
					return true;
			}
		}
		
		return false;
	}

	/**
	 * A movie counts as owned when its product id is in either list or a content purchase's video
	 * id equals the movie's id; series purchases are matched only through the product id.
	 */
	public boolean isProductPurchased( Movie movie ) {
		
		if( isProductPurchased(movie.getProductId()) )
			return true;
		
		String id = movie.getId();
		if( id != null ) {
			for(Purchase p : mContentPurchaseList) {
				if(id.equals(p.getVideo().getId()))
					return true;
			}
		}
		
		return false;
	}

	/**
	 * A series counts as owned when its product id is in either list or a series purchase carries
	 * a TvSeries with the same id; content purchases of single episodes do not count.
	 */
	public boolean isProductPurchased( TvSeries tvSeries ) {
		
		if( isProductPurchased(tvSeries.getProductId()) )
			return true;

		String id = tvSeries.getId();
		if( id != null ) {
			for(Purchase p : mTvSeriesPurchaseList) {
				if(id.equals(p.getTvSeries().getId()))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Searches by product id alone; -1 means not found, otherwise the value parsePurchase stored
	 * from purchase_date through Util.convertUTCTimeMillisFromDateFormat.
	 */
	public long getProductPurchasedDate(String productId) {
		return getProductPurchasedDate(productId, null);
	}
	
	/**
	 * Walks content purchases first, then series purchases and each series' episodes, and the
	 * first purchase matching either id wins. For example, with content purchases [A with video
	 * v1] and the call (p2, v1), A's date is returned even if a later series purchase has product
	 * p2. Both ids null returns -1 at once.
	 */
	public long getProductPurchasedDate(String productId, String contentId) {
			
		if( productId == null && contentId == null )
			return -1;

		for(Purchase p : mContentPurchaseList) {
			if(productId != null && productId.equals(p.getProductId()))
				return p.getPurchaseDate();

			if(contentId != null && contentId.equals(p.getVideo().getId()))
				return p.getPurchaseDate();
		}

		for(Purchase p : mTvSeriesPurchaseList) {
			if(productId != null && productId.equals(p.getProductId()))
				return p.getPurchaseDate();
			
			// A series purchase also covers the episodes in its series' list, matched by episode
			// product id or episode id, and returns the date of the series purchase; a series
			// without an episode list is skipped.
			List<Episode> eplist = p.getTvSeries().getEpisodes();
			if( eplist != null ) {
				for( Episode ep : eplist ) {
					if( productId != null && productId.equals(ep.getProductId()) )
						return p.getPurchaseDate();
					if( contentId != null && contentId.equals(ep.getId()) )
						return p.getPurchaseDate();
				}
			}
		}
		
		return -1;
	}

	public long getProductPurchasedDate(Movie movie) {
		
		long purchasedDate = getProductPurchasedDate(movie.getProductId());
		// The found test is purchasedDate >= 0, so a stored date of 0 counts as found and only the
		// -1 sentinel goes on to the id fallback.
		if( purchasedDate >= 0 )
			return purchasedDate;
		
		String id = movie.getId();
		if( id != null ) {
			for(Purchase p : mContentPurchaseList) {
				if(id.equals(p.getVideo().getId()))
					return p.getPurchaseDate();
			}
		}
		
		return -1;
	}

	public long getProductPurchasedDate(Episode episode) {
		
		long purchasedDate = getProductPurchasedDate(episode.getProductId());
		// Product id first, through the two-argument search with no content id, then the episode
		// id among content purchases, then the season id among series purchases, the same order as
		// isProductPurchased(Episode).
		if( purchasedDate >= 0 )
			return purchasedDate;
		
		String id = episode.getId();
		if( id != null ) {
			for(Purchase p : mContentPurchaseList) {
				if(id.equals(p.getVideo().getId()))
					return p.getPurchaseDate();
			}
		}
		
		id = episode.getSeasonId();
		if( id != null ) {
			for(Purchase p : mTvSeriesPurchaseList) {
				if(id.equals(p.getTvSeries().getId()))
					return p.getPurchaseDate();
			}
		}
		
		return -1;
	}

	public long getProductPurchasedDate(TvSeries tvSeries) {

		// Product id first, then the series id among series purchases; content purchases of single
		// episodes are not consulted.
		long purchasedDate = getProductPurchasedDate(tvSeries.getProductId());
		if( purchasedDate >= 0 )
			return purchasedDate;

		String id = tvSeries.getId();
		if( id != null ) {
			for(Purchase p : mTvSeriesPurchaseList) {
				if(id.equals(p.getTvSeries().getId()))
					return p.getPurchaseDate();
			}
		}
		
		return -1;
	}
		
	/**
	 * Downloads all purchases (blocking, with one extra request per series purchase inside
	 * getAllPurchaseList), replaces both lists under mPurchaseSyncObj, then writes them to local
	 * storage. A failed download returns early and keeps the lists and the file as they were.
	 */
	public void fetchAllPurchaseList() {

		List<Purchase> purchaseList = getAllPurchaseList();
		if( purchaseList == null )
			return;
			
		// split purchases into series and content lists
		synchronized (mPurchaseSyncObj) {
			mTvSeriesPurchaseList.clear();
			mContentPurchaseList.clear();
			for(Purchase p : purchaseList) {
				// Purchases without a category are dropped; "series" goes to the series list and
				// every other category, such as "movie" and "episode", to the content list.
				if(p.getCategory() == null)
					continue;
				
				if( p.getCategory().equals("series") ) {
					mTvSeriesPurchaseList.add(p);
				} else {
					mContentPurchaseList.add(p);
				}
			}
		}
		
		// Saved after the lock is released; the save reads both lists again to build the file.
		saveLocalPurchaseListToLocal();
	}
	
	/**
	 * Restores the purchase lists from the file written by saveLocalPurchaseListToLocal, so
	 * ownership checks work before or without a login. It returns early for an anonymous store, a
	 * missing or empty file, or when a login has already happened, so lists fetched from the
	 * server are never replaced by the file's.
	 */
	public void loadPurchaseListFromLocal() {
		
		if( Storages.isAnonymous() == true )
			return;

		try {

			if( Storages.isAnonymous() == true )
				return;

			String jsonBody = null;
			{
				// The path comes from Storages; a missing file is the normal case before the first
				// save and simply returns.
				File file = new File(Storages.getPurchaseInfoFilePath());
				if( file.exists() == false )
					return;
				
				InputStream in = new FileInputStream(file);
				jsonBody = Util.convertToString(in);
				in.close();
			}

			if( Util.isEmpty(jsonBody) == true )
				return;

			// saveLocalPurchaseListToLocal writes only a purchases key, so for its own files
			// baseUrl stays empty here and paths are not given a prefix.
			String baseUrl = "";
			JSONObject jsonObject = new JSONObject(jsonBody);
			if( jsonObject.has("base_url") == true && jsonObject.isNull("base_url") == false ) {
				baseUrl = jsonObject.getString("base_url");
			}
			
			List<Purchase> purchaseList = new ArrayList<Purchase>();
			
			// Without a purchases key the list stays empty, and the lists are then cleared below.
			if( jsonObject.has("purchases") == true ) {
				JSONArray jsonList = jsonObject.getJSONArray("purchases");
				for( int i=0 ; i<jsonList.length(); i++ ) {
					// The base URL is passed as parsePurchase's first argument, which it forwards
					// to the series, movie and episode parsers as their prefix for media paths.
					Purchase purchse = parsePurchase(baseUrl, jsonList.getJSONObject(i));
					if( purchse == null )
						continue;

					purchaseList.add(purchse);
				}
			}
				
			synchronized (mPurchaseSyncObj) {
				// Checked inside the lock: if a login finished while the file was being read, its
				// server lists are kept and the file's data is dropped.
				if( isLogin() == true )
					return;
				
				mTvSeriesPurchaseList.clear();
				mContentPurchaseList.clear();
				for(Purchase p : purchaseList) {
					if(p.getCategory() == null)
						continue;
					
					if( p.getCategory().equals("series") ) {
						mTvSeriesPurchaseList.add(p);
					} else {
						mContentPurchaseList.add(p);
					}
				}
			}
				
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the current content and series purchases into one JSON object of the form
	 * {"purchases":[...]} and overwrites the purchase file, creating its directory when needed; an
	 * anonymous store writes nothing.
	 */
	public void saveLocalPurchaseListToLocal() {

		if( Storages.isAnonymous() == true )
			return;
		
		List<Purchase> purchaseList = new ArrayList<Purchase>();
		// Content purchases come first, then series; loading splits them by category again, so
		// this order does not matter when restoring.
		purchaseList.addAll(mContentPurchaseList);
		purchaseList.addAll(mTvSeriesPurchaseList);

		JSONArray purchaseListArray = new JSONArray();
		for(Purchase purchase : purchaseList) {
			try {
				// A purchase whose toJSONObject throws is printed and skipped, so the file can
				// hold fewer entries than the lists.
				purchaseListArray.put(purchase.toJSONObject());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		try {
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("purchases", purchaseListArray);
			
			String jsonBody = jsonObject.toString();

			File file = new File(Storages.getPurchaseInfoFilePath());
			
			// Parent directories are created on first save, since the purchase file may live in a
			// folder that does not exist yet.
			if( file.getParentFile().exists() == false )
				file.getParentFile().mkdirs();

			OutputStream out = new FileOutputStream(file);
			// getBytes() uses the platform default charset, which on Android is UTF-8.
			out.write(jsonBody.getBytes());
			out.close();
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * An API client for the CMS service.
	 * All methods are synchronous operations.
	 */
    private static final String CMS_RESOURCE_URL = "https://cms.lingo-cinema.example/api/v.1.0";


    /**
     * Gets the purchase list of the current user.
     */
    public List<Purchase> getAllPurchaseList() {
        // Fetches the user's purchases and, for each "series" purchase, makes a further
        // getTvSeries request to fill in that series' episodes; returns the list, or null when the
        // first request fails in transport, status or parsing.
        String resourceUrl = cmsUrl(CMS_RESOURCE_URL + "/app/data/users/0/purchases");

        HttpGet get = null;
        HttpResponse response = null;
        InputStream content = null;

        try {
            resourceUrl += "?device_id=" + Settings.getInstance().getDeviceId();
            get = new HttpGet(resourceUrl);
            get.addHeader("Referer", "lingo-cinema.example");
            get.addHeader("User-Agent", Util.getHttpUserAgent());
            response = mHttpClient.execute(get);

            if (response.getStatusLine() == null) {
                Log.e("cms", "statusLine is null.");
            } else {
                // Every failing branch here only logs, with a status other than 200 also storing
                // the error, and falls through to the final return null; only the innermost
                // success path returns a list.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    if (response.getEntity() == null) {
                        Log.e("cms", "not contains a entity");
                    } else {
                        content = response.getEntity().getContent();
                        if (content == null) {
                            Log.e("cms", "inputstream is null");
                        } else {
                            String strJson = Util.convertToString(content);
                            content.close();
                            content = null;

                            // parse
                            JSONObject root = new JSONObject(strJson);
                            String strBaseUrl = "";
                            // The top-level base_url prefixes relative media paths in each
                            // purchase's nested objects, unless a nested object carries its own
                            // base_url.
                            if (root.has("base_url") && !root.isNull("base_url")) {
                                strBaseUrl = root.getString("base_url");
                            }

                            List<Purchase> list = new ArrayList<Purchase>();

                            // Without a purchases key the result is an empty list, not null, and
                            // fetchAllPurchaseList then clears both stored lists.
                            if (root.has("purchases")) {
                                JSONArray jarray = root.getJSONArray("purchases");
                                int len = jarray.length();
                                for (int i = 0; i < len; ++i) {
                                    Purchase purchase = parsePurchase(strBaseUrl, jarray.getJSONObject(i));
                                    if (purchase != null) {
                                        // The series object inside a purchase holds only what the
                                        // purchase entry had, so the full series is fetched by id
                                        // and only its episodes are copied over. If that fetch
                                        // fails the purchase is kept without episodes, and the
                                        // failed lookup may still have stored an error code
                                        // although this method succeeds.
                                        if (purchase.getCategory().equals("series")) {
                                            TvSeries series = purchase.getTvSeries();
                                            series = getTvSeries(series.getId());
                                            if (series != null) {
                                                purchase.getTvSeries().setEpisodes(series.getEpisodes());
                                            }
                                        }
                                        list.add(purchase);
                                    }
                                }
                            }

                            // Purchases come back in the server's order; the split into content
                            // and series lists happens in fetchAllPurchaseList.
                            return list;
                        }
                    }
                } else {
                    Log.e("cms", "failed response of getAllPurchaseList, statusCode: " + response.getStatusLine().getStatusCode());
                    setErrorCodeAndMessage(response);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            Util.close(content);
        }

        return null;
    }

    /**
     * Reports a completed store purchase to the server. Argument problems throw
     * IllegalArgumentException, and a missing user id throws NullPointerException, both before any
     * request; afterwards only status 201 returns true and every other outcome returns false.
     */
    public boolean updatePurchase(com.android.vending.billing.Purchase purchase, String strPrice) {
        if (purchase == null || Util.isEmpty(strPrice)) {
            throw new IllegalArgumentException("purchase is null or price is empty.");
        }

        if (Util.isEmpty(mUserId)) {
            throw new NullPointerException("user_id can't be empty while updating purchase.");
        }

        // The purchase is posted to the same resource that getAllPurchaseList reads.
        String url = cmsUrl(CMS_RESOURCE_URL + "/app/data/users/0/purchases");

        try {
            url += "?device_id=" + Settings.getInstance().getDeviceId();

            JSONObject jobj = new JSONObject();
            jobj.put("order_id", purchase.getOrderId());
            jobj.put("product_id", purchase.getSku());
            jobj.put("product_type", purchase.getItemType());
            // The store's purchase time in milliseconds is sent as the UTC time string made by
            // Util.convertUTCTimeString, the helper parseUser also uses for birthdays.
            jobj.put("purchase_date", Util.convertUTCTimeString(purchase.getPurchaseTime()));
            jobj.put("purchase_token", purchase.getToken());
            jobj.put("price_string", strPrice);

            StringEntity entity = new StringEntity(jobj.toString(), "UTF-8");
            HttpPost post = new HttpPost(url);
            post.addHeader("Content-Type", "application/json");
            post.addHeader("Referer", "lingo-cinema.example");
            post.addHeader("User-Agent", Util.getHttpUserAgent());

            post.setEntity(entity);
            HttpResponse response = mHttpClient.execute(post);
            if (response.getStatusLine() == null) {
                Log.e("cms", "statusLine is null.");
            } else {
                // 201 is the only success; any other status stores its error through
                // setErrorCodeAndMessage, which ignores a 200, so a 200 answer returns false
                // without a recorded error.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                    EntityUtils.consumeQuietly(response.getEntity());
                    return true;
                } else {
                    Log.e("cms", "failed response of updatePurchase, statusCode: " + response.getStatusLine().getStatusCode());
                    setErrorCodeAndMessage(response);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Marks attendance with a GET request; true needs status 200 and a readable body, which is
     * read and thrown away.
     */
    public boolean updateAttend() {
        try {
            String url = cmsUrl(CMS_RESOURCE_URL + "/app/data/attend");
            url += "?device_id=" + Settings.getInstance().getDeviceId();
            HttpGet get = new HttpGet(url);
            get.addHeader("Content-Type", "application/json");
            get.addHeader("Referer", "lingo-cinema.example");
            get.addHeader("User-Agent", Util.getHttpUserAgent());

            HttpResponse response = mHttpClient.execute(get);
            if (response.getStatusLine() == null) {
                Log.e("cms", "statusLine is null.");
            } else {
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    if (response.getEntity() == null) {
                        Log.e("cms", "not contains a entity");
                    } else {
                        InputStream content = response.getEntity().getContent();
                        if (content == null) {
                            Log.e("cms", "inputstream is null");
                        } else {
                            // the response body is read and discarded
                            try {
                                // The body is read only so the stream reaches its end before it is
                                // closed in the finally.
                                Util.convertToString(content);
                            } finally {
                                content.close();
                            }

                            return true;
                        }
                    }
                } else {
                    Log.e("cms", "failed response of Attend, statusCode: " + response.getStatusLine().getStatusCode());
                    setErrorCodeAndMessage(response);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the attendance entries for the given year and month by splitting the comma-separated
     * attend_list; for example "3,7,15" gives ["3","7","15"]. An answer without attend_list
     * returns null like a failure, while an empty string gives a one-element list holding "".
     */
    public List<String> getAttend(String strYear, String strMonth) {
        String resourceUrl = cmsUrl(CMS_RESOURCE_URL + "/app/data/attendlistmonthly");

        HttpGet get = null;
        HttpResponse response = null;
        InputStream content = null;

        try {
            resourceUrl += "?device_id=" + Settings.getInstance().getDeviceId();
            // Year and month are appended as given, with no encoding or range check.
            resourceUrl += "&year=" + strYear;
            resourceUrl += "&month=" + strMonth;

            get = new HttpGet(resourceUrl);
            get.addHeader("Referer", "lingo-cinema.example");
            get.addHeader("User-Agent", Util.getHttpUserAgent());
            response = mHttpClient.execute(get);

            if (response.getStatusLine() == null) {
                Log.e("cms", "statusLine is null.");
            } else {
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    if (response.getEntity() == null) {
                        Log.e("cms", "not contains a entity");
                    } else {
                        content = response.getEntity().getContent();
                        if (content == null) {
                            Log.e("cms", "inputstream is null");
                        } else {
                            String strJson = Util.convertToString(content);
                            content.close();
                            content = null;

                            // parse
                            List<String> list = new ArrayList<String>();

                            JSONObject root = new JSONObject(strJson);
                            if (root.has("attend_list") && !root.isNull("attend_list")) {
                                // String.split drops trailing empty pieces, so "3,7," gives
                                // ["3","7"].
                                String attendList[] = root.getString("attend_list").split(",");
                                for (int i = 0; i < attendList.length; ++i) {
                                    list.add(attendList[i]);
                                }

                                return list;
                            }
                        }
                    }
                } else {
                    Log.e("cms", "failed response of getFAQs, statusCode: " + response.getStatusLine().getStatusCode());
                    setErrorCodeAndMessage(response);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            Util.close(content);
        }

        return null;
    }

	
	
	/**
	 * Fetches the FAQ list; a missing or null faqs key gives an empty list rather than null, so
	 * null means only a failure.
	 */
	public List<FAQ> getFAQs() {
		
		String urlString = cmsUrl("https://content.lessons.example/api/v.1.0/app/data/faqs") + "?device_id=" + Settings.getInstance().getDeviceId();
		
		InputStream inputStream = null;
		
		try {
			HttpGet httpGet = new HttpGet(urlString);
			httpGet.addHeader("Referer", "lessons.example");
			httpGet.addHeader("User-Agent", Util.getHttpUserAgent());
			
			HttpResponse response = this.mHttpClient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine == null) {
				Log.e("cms", "statusLine is null.");
				return null;
			} else {
				if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
					Log.e("cms", "failed response of getFAQs, statusCode: " + statusLine.getStatusCode());
					setErrorCodeAndMessage(response);
					return null;
				}
			}
			
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				inputStream = entity.getContent();
			} else {
				Log.e("cms", "not contains a entity");
				return null;
			}
			
			if (inputStream != null) {
				String responseStr = Util.convertToString(inputStream);
				inputStream.close();
				inputStream = null;
				
				List<FAQ> faqList = new ArrayList<FAQ>();
				
				JSONObject responseJsonObj = new JSONObject(responseStr);
				// Entries are parsed in the array's order, and one bad entry fails the whole call
				// through the JSONException clause.
				if (responseJsonObj.has("faqs") && !responseJsonObj.isNull("faqs")) {
					JSONArray faqJsonArray = responseJsonObj.getJSONArray("faqs");
					for (int i = 0; i < faqJsonArray.length(); i++) {
						JSONObject faqJsonObj = faqJsonArray.getJSONObject(i);
						FAQ faq = this.parseFaq(faqJsonObj);
						if (faq != null) {
							faqList.add(faq);
						}
					}
				}
				
				return faqList;
			} else {
				Log.e("cms", "inputstream is null");
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Util.close(inputStream);
		}
		
		return null;
		
	}
	
	/**
	 * Copies id, category_faq as an int, question and answer when present and non-null, and never
	 * returns null, so every array entry ends up in the list.
	 */
	private FAQ parseFaq(JSONObject jsonObject) {
		try {
			FAQ faq = new FAQ();
			// id
			if (jsonObject.has("id") && !jsonObject.isNull("id")) {
				faq.setId(jsonObject.getString("id"));
			}
			// faq category
			if (jsonObject.has("category_faq") && !jsonObject.isNull("category_faq")) {
				// getInt accepts numeric strings, e.g. "2" becomes 2; non-numeric text throws and
				// fails the whole list.
				faq.setCategory(jsonObject.getInt("category_faq"));
			}
			// question
			if (jsonObject.has("question") && !jsonObject.isNull("question")) {
				faq.setQuestion(jsonObject.getString("question"));
			}
			// answer
			if (jsonObject.has("answer") && !jsonObject.isNull("answer")) {
				faq.setAnswer(jsonObject.getString("answer"));
			}
			return faq;
		} catch (JSONException e) {
			// passed on undeclared to the caller
			throw rethrowUnchecked(e);
		}
	}
	
	/**
	 * Posts the question text; only status 201 counts as success, and the body is discarded so the
	 * connection is freed.
	 */
	public boolean inquireEmail(String question) {
		
		String urlString = cmsUrl("https://content.lessons.example/api/v.1.0/app/data/inquerie") + "?device_id=" + Settings.getInstance().getDeviceId();
		
		try {
			
			JSONObject requestJsonObject = new JSONObject();
			requestJsonObject.put("question", question);
			
			// UTF-8 keeps questions in any script intact in the body.
			StringEntity stringEntity = new StringEntity(requestJsonObject.toString(), "UTF-8");
			
			HttpPost httpPost = new HttpPost(urlString);
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.addHeader("Referer", "lessons.example");
			httpPost.addHeader("User-Agent", Util.getHttpUserAgent());
			httpPost.setEntity(stringEntity);
			
			HttpResponse response = this.mHttpClient.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine == null) {
				Log.e("cms", "statusLine is null.");
				return false;
			} else {
				if (statusLine.getStatusCode() != HttpStatus.SC_CREATED) {
					Log.e("cms", "failed response of inquireEmail, statusCode: " + statusLine.getStatusCode());
					setErrorCodeAndMessage(response);
					return false;
				}
			}
			
			EntityUtils.consumeQuietly(response.getEntity());
			return true;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
		
	}
	
	/**
	 * Reads a JSON document with optional promo and guide links and returns them as name/value
	 * pairs named after those keys; either may be missing, so the list can be empty but not null
	 * on success.
	 */
	public List<NameValuePair> getYoutubeLinks() {
		
		String urlString = cmsUrl("https://content.lessons.example/youtubelinks.json") + "?device_id=" + Settings.getInstance().getDeviceId();
		
		InputStream inputStream = null;
		
		try {
			
			HttpGet httpGet = new HttpGet(urlString);
			httpGet.addHeader("Referer", "lessons.example");
			httpGet.addHeader("User-Agent", Util.getHttpUserAgent());
			
			HttpResponse response = this.mHttpClient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine == null) {
				Log.e("cms", "statusLine is null.");
				return null;
			} else {
				if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
					Log.e("cms", "failed response of getYoutubeLinks, statusCode: " + statusLine.getStatusCode());
					setErrorCodeAndMessage(response);
					return null;
				}
			}
			
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				inputStream = entity.getContent();
			} else {
				Log.e("cms", "not contains a entity");
				return null;
			}
			
			if (inputStream != null) {
				String responseStr = Util.convertToString(inputStream);
				inputStream.close();
				inputStream = null;
				
				JSONObject responseJsonObj = new JSONObject(responseStr);
				
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				
				// Each link is added only when present and non-null, promo before guide.
				if (responseJsonObj.has("promo") && !responseJsonObj.isNull("promo")) {
					String promoYoutubeLink = responseJsonObj.getString("promo");
					parameters.add(new BasicNameValuePair("promo", promoYoutubeLink));
				}
				
				if (responseJsonObj.has("guide") && !responseJsonObj.isNull("guide")) {
					String guideYoutubeLink = responseJsonObj.getString("guide");
					parameters.add(new BasicNameValuePair("guide", guideYoutubeLink));
				}
				
				return parameters;
				
			} else {
				Log.e("cms", "inputstream is null");
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Util.close(inputStream);
		}
		
		return null;
		
	}
	
	/**
	 * Fetches promotion banners; the banners array is required, so its absence throws
	 * JSONException and the method returns null, unlike faqs, where absence yields an empty list.
	 */
	public List<PromoBanner> getPromoBannerList() {
		
		String urlString = cmsUrl("https://content.lessons.example/api/v.1.0/app/data/banners1") + "?device_id=" + Settings.getInstance().getDeviceId();
		
		InputStream inputStream = null;
		
		try {
			
			HttpGet httpGet = new HttpGet(urlString);
			httpGet.addHeader("Referer", "lessons.example");
			httpGet.addHeader("User-Agent", Util.getHttpUserAgent());
			
			HttpResponse response = this.mHttpClient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine == null) {
				Log.e("cms", "statusLine is null.");
				return null;
			} else {
				if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
					Log.e("cms", "failed response of getPromoBannerList, statusCode: " + statusLine.getStatusCode());
					setErrorCodeAndMessage(response);
					return null;
				}
			}
			
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				inputStream = entity.getContent();
			} else {
				Log.e("cms", "not contains a entity");
				return null;
			}
			
			if (inputStream != null) {
				String responseStr = Util.convertToString(inputStream);
				inputStream.close();
				inputStream = null;
				
				JSONObject responseJsonObj = new JSONObject(responseStr);
				
				// The top-level base_url prefixes each banner's image path; with none, paths stay
				// as the server sent them.
				String baseUrl = "";
				if (responseJsonObj.has("base_url") && !responseJsonObj.isNull("base_url")) {
					baseUrl = responseJsonObj.getString("base_url");
				}
				
				List<PromoBanner> promoBannerList = new ArrayList<PromoBanner>();
				
				JSONArray promoBannerJsonArray = responseJsonObj.getJSONArray("banners");
				for (int i = 0; i < promoBannerJsonArray.length(); i++) {
					JSONObject promoBannerJsonObj = promoBannerJsonArray.getJSONObject(i);
					PromoBanner promoBanner = this.parsePromoBanner(baseUrl, promoBannerJsonObj);
					if (promoBanner != null) {
						promoBannerList.add(promoBanner);
					}
				}
				
				return promoBannerList;
				
			} else {
				Log.e("cms", "inputstream is null");
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Util.close(inputStream);
		}
		
		return null;
		
	}
	

	
	/**
	 * Builds one list with every movie entry first, then every series entry, each tagged by
	 * parseBestContent with type 0 or 1 so callers can tell them apart; both the movies and the
	 * series arrays must exist, or the whole call returns null.
	 */
	public List<BestVideo> getBestContentList() {
		List<BestVideo> results = null;
		InputStream inputStream = null;
		try {
			Settings setting = Settings.getInstance();
			String query = "?device_id=" + setting.getDeviceId();
			String url = cmsUrl("https://cms.studyclip.example/api/v.1.0/app/data/bests1") + query;
			HttpGet get = new HttpGet(url);
			get.addHeader("Referer", "studyclip.example");
			get.addHeader("User-Agent", Util.getHttpUserAgent());
			HttpResponse response = mHttpClient.execute(get);
			if (null == response.getStatusLine()) {
				Log.e("CmsClient", "statusLine is null.");
				return null;
			}
			
			int resCode = response.getStatusLine().getStatusCode();
			if (HttpURLConnection.HTTP_OK != resCode) { 
				Log.e("CmsClient", "failed response of getBestContentList, statusCode: " + response.getStatusLine().getStatusCode());
				setErrorCodeAndMessage(response);
				return null;
			}
			
			if (null == response.getEntity()) {
				Log.e("CmsClient", "not contains a entity");
				return null;
			}
			
			inputStream = response.getEntity().getContent();
			if (null == inputStream) {
				Log.e("CmsClient", "inputstream is null");
				return null;
			}
			
			String responseBody = Util.convertToString(inputStream);
			inputStream.close();
			JSONObject jsonObj = new JSONObject(responseBody);
			String baseUrl = "";
			if (jsonObj.has("base_url") && !jsonObj.isNull("base_url"))
				baseUrl = jsonObj.getString("base_url");
			
			List<BestVideo> movies = new ArrayList<BestVideo>();
			JSONArray movieJsonArray = jsonObj.getJSONArray("movies");
			for (int i = 0; i < movieJsonArray.length(); i++) {
				// Type 0 marks entries from the movies array.
				BestVideo movie = parseBestContent(0, baseUrl, movieJsonArray.getJSONObject(i));
				if (null != movie)
					movies.add(movie);
			}
			
			List<BestVideo> series = new ArrayList<BestVideo>();
			JSONArray serisJsonArray = jsonObj.getJSONArray("series");
			for (int j = 0; j < serisJsonArray.length(); j++) {
				// Type 1 marks entries from the series array.
				BestVideo bestVideo = parseBestContent(1, baseUrl, serisJsonArray.getJSONObject(j));
				if (null != bestVideo)
					series.add(bestVideo);
			}

			List<BestVideo> tempList = new ArrayList<BestVideo>();
			tempList.addAll(movies);
			tempList.addAll(series);
			// results is assigned only here, so any failure before this point leaves it null and
			// the method returns null.
			results = tempList;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			Util.close(inputStream);
		}
		return results;
	}

	/**
	 * Fetches one page of movies; offset and limit are sent as given, and the server's
	 * total_count, offset and limit, when present, are copied onto the result for paging. For
	 * example offset 20 with limit 10 asks for the third page of ten.
	 */
	public MovieList getMovieList(int offset, int limit) {
		// Created before the request but returned only on success; every failure path returns null
		// instead of this object.
		MovieList results  = new MovieList();
		InputStream inputStream = null;
		try {
			Settings setting = Settings.getInstance();
			String query = "?device_id=" + setting.getDeviceId();
			String paramOffset = "&offset=" + offset;
			String paramLimit = "&limit=" + limit;
			String url = cmsUrl("https://cms.studyclip.example/api/v.1.0/app/data/contents2") + query + paramOffset + paramLimit;
			HttpGet get = new HttpGet(url);
			get.addHeader("Referer", "studyclip.example");
			get.addHeader("User-Agent", Util.getHttpUserAgent());
			HttpResponse response = mHttpClient.execute(get);
			if (null == response.getStatusLine()) {
				Log.e("CmsClient", "statusLine is null.");
				return null;
			}
			
			int resCode = response.getStatusLine().getStatusCode();
			if (HttpURLConnection.HTTP_OK != resCode) { 
				Log.e("CmsClient", "failed response of getMovieList, statusCode: " + response.getStatusLine().getStatusCode());
				setErrorCodeAndMessage(response);
				return null;
			}
			
			if (null == response.getEntity()) {
				Log.e("CmsClient", "not contains a entity");
				return null;
			}
			
			inputStream = response.getEntity().getContent();
			if (null == inputStream) {
				Log.e("CmsClient", "inputstream is null");
				return null;
			}
			
			String responseBody = Util.convertToString(inputStream);
			inputStream.close();
			JSONObject jsonObj = new JSONObject(responseBody);
			if (jsonObj.has("total_count"))
				results.setTotalCount(jsonObj.getInt("total_count"));

			if (jsonObj.has("offset"))
				results.setOffset(jsonObj.getInt("offset"));
			
			if (jsonObj.has("limit"))
				results.setLimit(jsonObj.getInt("limit"));
			
			String baseUrl = "";
			if (jsonObj.has("base_url"))
				baseUrl = jsonObj.getString("base_url");
			
			List<Movie> movies = new ArrayList<Movie>();
			// The contents array is required: without it the JSONException clause returns null for
			// the whole page.
			JSONArray movieJsonArray = jsonObj.getJSONArray("contents");
			for (int i = 0; i < movieJsonArray.length(); i++) {
				Movie movie = parseMovie(baseUrl, movieJsonArray.getJSONObject(i));
				if (null != movie)
					movies.add(movie);
			}
			results.setMovieList(movies);
			return results;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			Util.close(inputStream);
		}
		return null;
	}
	
	/**
	 * Same paging and parsing as getMovieList against a different listing, producing NewWork items
	 * through parseNewWork.
	 */
	public NewWorkList getNewWorkList(int offset, int limit) {
		NewWorkList results  = new NewWorkList();
		InputStream inputStream = null;
		try {
			Settings setting = Settings.getInstance();
			String query = "?device_id=" + setting.getDeviceId();
			String paramOffset = "&offset=" + offset;
			String paramLimit = "&limit=" + limit;
			String url = cmsUrl("https://cms.studyclip.example/api/v.1.0/app/data/newlist1") + query + paramOffset + paramLimit;
			HttpGet get = new HttpGet(url);
			get.addHeader("Referer", "studyclip.example");
			get.addHeader("User-Agent", Util.getHttpUserAgent());
			HttpResponse response = mHttpClient.execute(get);
			if (null == response.getStatusLine()) {
				Log.e("CmsClient", "statusLine is null.");
				return null;
			}
			
			int resCode = response.getStatusLine().getStatusCode();
			if (HttpURLConnection.HTTP_OK != resCode) { 
				Log.e("CmsClient", "failed response of getMovieList, statusCode: " + response.getStatusLine().getStatusCode());
				setErrorCodeAndMessage(response);
				return null;
			}
			
			if (null == response.getEntity()) {
				Log.e("CmsClient", "not contains a entity");
				return null;
			}
			
			inputStream = response.getEntity().getContent();
			if (null == inputStream) {
				Log.e("CmsClient", "inputstream is null");
				return null;
			}
			
			String responseBody = Util.convertToString(inputStream);
			inputStream.close();
			JSONObject jsonObj = new JSONObject(responseBody);
			if (jsonObj.has("total_count"))
				results.setTotalCount(jsonObj.getInt("total_count"));

			if (jsonObj.has("offset"))
				results.setOffset(jsonObj.getInt("offset"));
			
			if (jsonObj.has("limit"))
				results.setLimit(jsonObj.getInt("limit"));
			
			String baseUrl = "";
			if (jsonObj.has("base_url"))
				baseUrl = jsonObj.getString("base_url");
			
			List<NewWork> newWorkList = new ArrayList<NewWork>();
			JSONArray movieJsonArray = jsonObj.getJSONArray("contents");
			for (int i = 0; i < movieJsonArray.length(); i++) {
				NewWork newWork = parseNewWork(baseUrl, movieJsonArray.getJSONObject(i));
				if (null != newWork)
					newWorkList.add(newWork);
			}
			results.setNewWorkList(newWorkList);
			return results;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			Util.close(inputStream);
		}
		return null;
	}

	
	
	/**
	 * Same page parsing as getNewWorkList, but the request carries no device id and no Referer or
	 * User-Agent header, uses plain http, and both URL and response body are logged at debug
	 * level.
	 */
	public NewWorkList getBBCList(int offset, int limit) {
		
		NewWorkList newWorkList = new NewWorkList();
		
		String url = cmsUrl("http://content.appservice.example/api/v.1.0/app/data/bbclist1") + "?offset=" + offset + "&limit=" + limit;


		Log.d("dk", "bbc request:" + url);

		HttpGet request = new HttpGet(url);

		
		HttpResponse httpResponse = null;
		// Only the request runs in this first try; an exception leaves the response null, which
		// returns null before any status check.
		try {
			httpResponse = mHttpClient.execute(request);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (httpResponse == null) {
			return null;
		}
		
		
		
		if (httpResponse.getStatusLine() == null) {
			Log.e("kjw", "statusLine is null.");
			return null;
		}
		
		if (httpResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
			Log.e("kjw", "failed response of getMovieList, statusCode: " + httpResponse.getStatusLine().getStatusCode());
			
			setErrorCodeAndMessage(httpResponse);
			return null;
		}
		
		if (httpResponse.getEntity() == null) {
			Log.e("kjw", "not contains a entity");
			return null;
		}

		InputStream in = null;
		
		try {
			in = httpResponse.getEntity().getContent();

			if (in == null) {
				Log.e("kjw", "inputstream is null");
				return null;
			}
			
			String s = Util.convertToString(in);
			in.close();

			Log.d("dk", "bbc result:" + s);

			JSONObject j = new JSONObject(s);
			if (j.has("total_count")) {
				newWorkList.setTotalCount(j.getInt("total_count"));
			}
			if (j.has("offset")) {
				newWorkList.setOffset(j.getInt("offset"));
			}
			if (j.has("limit")) {
				newWorkList.setLimit(j.getInt("limit"));
			}
			
			String baseUrl = "";
			if (j.has("base_url")) {
				baseUrl = j.getString("base_url");
			}
			
			List<NewWork> list = new ArrayList<NewWork>();
			JSONArray jsonArray = j.getJSONArray("contents");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				
				NewWork newWork = parseNewWork(baseUrl, jsonObject);
				if (newWork != null) {
					list.add(newWork);
				}
			}
			
			newWorkList.setNewWorkList(list);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} finally {
			Util.close(in);
		}
		
		// The list is returned only after the contents array has been parsed; any failure inside
		// the second try returns null instead.
		return newWorkList;
	}
	
	/**
	 * Pages through content for one level; level is appended as given, and String.valueOf turns a
	 * null level into the text "null".
	 */
	public NewWorkList getLevelList(int offset, int limit, String level) {
		
		NewWorkList newWorkList = new NewWorkList();
		
		String url = cmsUrl("https://content.appservice.example/api/v.1.0/app/data/levellist1");
		String offsetURL = "?offset=" +String.valueOf(offset);
		String limitURL = "&limit=" +String.valueOf(limit);
		String levelURL = "&level=" +String.valueOf(level);
		
		url 	= url  + offsetURL+ limitURL + levelURL;

		HttpGet request = new HttpGet(url);
		request.addHeader("Referer", "appservice.example");
		request.addHeader("User-Agent", Util.getHttpUserAgent());
		
		HttpResponse httpResponse = null;
		try {
			httpResponse = mHttpClient.execute(request);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (httpResponse == null) {
			return null;
		}
		
		
		
		if (httpResponse.getStatusLine() == null) {
			Log.e("kjw", "statusLine is null.");
			return null;
		}
		
		if (httpResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
			Log.e("kjw", "failed response of getMovieList, statusCode: " + httpResponse.getStatusLine().getStatusCode());
			
			setErrorCodeAndMessage(httpResponse);
			return null;
		}
		
		if (httpResponse.getEntity() == null) {
			Log.e("kjw", "not contains a entity");
			return null;
		}

		InputStream in = null;
		
		try {
			in = httpResponse.getEntity().getContent();

			if (in == null) {
				Log.e("kjw", "inputstream is null");
				return null;
			}
			
			String s = Util.convertToString(in);
			in.close();

			JSONObject j = new JSONObject(s);
			if (j.has("total_count")) {
				newWorkList.setTotalCount(j.getInt("total_count"));
			}
			if (j.has("offset")) {
				newWorkList.setOffset(j.getInt("offset"));
			}
			if (j.has("limit")) {
				newWorkList.setLimit(j.getInt("limit"));
			}
			
			String baseUrl = "";
			if (j.has("base_url")) {
				baseUrl = j.getString("base_url");
			}
			
			List<NewWork> list = new ArrayList<NewWork>();
			JSONArray jsonArray = j.getJSONArray("contents");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				
				NewWork newWork = parseNewWork(baseUrl, jsonObject);
				if (newWork != null) {
					list.add(newWork);
				}
			}
			
			newWorkList.setNewWorkList(list);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} finally {
			Util.close(in);
		}
		
		return newWorkList;
	}
	
	public NewWorkList getSearchList(int offset, int limit, String searchText) {
		
		NewWorkList newWorkList = new NewWorkList();
		
		String searchText1;
		try {
			// The search text is URL-encoded as UTF-8 before it becomes skey, so "a b" is sent as
			// "a+b"; a null searchText makes URLEncoder.encode throw NullPointerException, which
			// is not caught here.
			searchText1 = URLEncoder.encode(searchText, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		
		String url = cmsUrl("https://content.appservice.example/api/v.1.0/app/data/searchcontents2");
		String offsetURL = "?offset=" +String.valueOf(offset);
		String limitURL = "&limit=" +String.valueOf(limit);
		String skeyURL = "&skey=" +String.valueOf(searchText1);
		
		url 	= url  + offsetURL+ limitURL + skeyURL;

		HttpGet request = new HttpGet(url);
		request.addHeader("Referer", "appservice.example");
		request.addHeader("User-Agent", Util.getHttpUserAgent());
		
		HttpResponse httpResponse = null;
		try {
			httpResponse = mHttpClient.execute(request);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (httpResponse == null) {
			return null;
		}
		
		
		
		if (httpResponse.getStatusLine() == null) {
			Log.e("kjw", "statusLine is null.");
			return null;
		}
		
		if (httpResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
			Log.e("kjw", "failed response of getMovieList, statusCode: " + httpResponse.getStatusLine().getStatusCode());
			
			setErrorCodeAndMessage(httpResponse);
			return null;
		}
		
		if (httpResponse.getEntity() == null) {
			Log.e("kjw", "not contains a entity");
			return null;
		}

		InputStream in = null;
		
		try {
			in = httpResponse.getEntity().getContent();

			if (in == null) {
				Log.e("kjw", "inputstream is null");
				return null;
			}
			
			String s = Util.convertToString(in);
			in.close();

			JSONObject j = new JSONObject(s);
			if (j.has("total_count")) {
				newWorkList.setTotalCount(j.getInt("total_count"));
			}
			if (j.has("offset")) {
				newWorkList.setOffset(j.getInt("offset"));
			}
			if (j.has("limit")) {
				newWorkList.setLimit(j.getInt("limit"));
			}
			
			String baseUrl = "";
			if (j.has("base_url")) {
				baseUrl = j.getString("base_url");
				
			}
			
			List<NewWork> list = new ArrayList<NewWork>();
			JSONArray jsonArray = j.getJSONArray("contents");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				
				NewWork newWork = parseNewWork(baseUrl, jsonObject);
				if (newWork != null) {
					list.add(newWork);
				}
			}
			
			newWorkList.setNewWorkList(list);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} finally {
			Util.close(in);
		}
		
		return newWorkList;
	}
	

    /**
     * Fetches the contents of one theme by its id (tid), without device id or paging parameters,
     * parsing each entry through parseTheme; paging fields are still copied from the answer when
     * present.
     */
    public ThemeList getThemeContentList(String themeId) {
        ThemeList list = new ThemeList();
        InputStream inputStream = null;
        HttpResponse response;
        String strJson = null;

        try {
            // Make GET Request and Execute
            StringBuffer url = new StringBuffer();
            url.append(cmsUrl("https://cms.videolearn.example/api/v.1.0/app/data/themecontentlist1"))
               .append("?tid=" + themeId);

            HttpGet get = new HttpGet(url.toString());
            get.addHeader("Referer", "videolearn.example");
            get.addHeader("User-Agent", Util.getHttpUserAgent());
            response = mHttpClient.execute(get);
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            return null;
        } catch (ClientProtocolException cpe) {
            cpe.printStackTrace();
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }

        // The response is checked outside the try, so the early returns below leave the error
        // fields alone except for a status other than 200.
        if (response.getStatusLine() == null) {
            Log.e("kjw", "statusLine is null.");
            return null;
        }

        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            Log.e("kjw", "failed response of getMovieList, statusCode: " + response.getStatusLine().getStatusCode());
            setErrorCodeAndMessage(response);
            return null;
        }

        if (response.getEntity() == null) {
            Log.e("kjw", "not contains a entity");
            return null;
        }

        try {
            inputStream = response.getEntity().getContent();

            if (inputStream == null) {
                Log.e("kjw", "inputstream is null");
                return null;
            }

            strJson = Util.convertToString(inputStream);

            // Close Stream
            inputStream.close();

            JSONObject jsonRootObject = new JSONObject(strJson);

            if (jsonRootObject.has("total_count"))
                list.setTotalCount(jsonRootObject.getInt("total_count"));

            if (jsonRootObject.has("offset"))
                list.setOffset(jsonRootObject.getInt("offset"));

            if (jsonRootObject.has("limit"))
                list.setLimit(jsonRootObject.getInt("limit"));

            String baseUrl = "";

            if (jsonRootObject.has("base_url"))
                baseUrl = jsonRootObject.getString("base_url");

            List<Theme> themeList = new ArrayList<Theme>();

            // The contents array is required; without it the whole call returns null.
            JSONArray jsonArray = jsonRootObject.getJSONArray("contents");
            Theme theme;

            for (int i = 0; i < jsonArray.length(); i++) {
                theme = parseTheme(baseUrl, jsonArray.getJSONObject(i));

                if (theme != null)
                    themeList.add(theme);
            }

            list.setNewWorkList(themeList);
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            return null;
        } catch (ClientProtocolException cpe) {
            cpe.printStackTrace();
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        } catch (JSONException jsone) {
            jsone.printStackTrace();
            return null;
        } finally {
            Util.close(inputStream);
        }

        return list;
    }

    /**
     * Pages through series like getMovieList, but reads the series array and parses each entry
     * with parseTvSeries, so episodes included in the listing come with each series.
     */
    public TvSeriesList getTvSeriesList(int offset, int limit) {
        TvSeriesList list = new TvSeriesList();
        InputStream inputStream = null;
        HttpResponse response;
        String strJson = null;

        try {
            // Make GET Request and Execute
            StringBuffer url = new StringBuffer();
            url.append(cmsUrl("https://cms.videolearn.example/api/v.1.0/app/data/series3"))
               .append("?device_id=" + Settings.getInstance().getDeviceId())
               .append("&offset=" + offset)
               .append("&limit=" + limit);

            HttpGet get = new HttpGet(url.toString());
            get.addHeader("Referer", "videolearn.example");
            get.addHeader("User-Agent", Util.getHttpUserAgent());
            response = mHttpClient.execute(get);
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            return null;
        } catch (ClientProtocolException cpe) {
            cpe.printStackTrace();
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }

        if (response.getStatusLine() == null) {
            Log.e("kjw", "statusLine is null.");
            return null;
        }

        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            Log.e("kjw", "failed response of getTvSeriesList, statusCode: " + response.getStatusLine().getStatusCode());
            setErrorCodeAndMessage(response);
            return null;
        }

        if (response.getEntity() == null) {
            Log.e("kjw", "not contains a entity");
            return null;
        }

        try {
            inputStream = response.getEntity().getContent();

            if (inputStream == null) {
                Log.e("kjw", "inputstream is null");
                return null;
            }

            strJson = Util.convertToString(inputStream);

            // Close Stream
            inputStream.close();

            JSONObject jsonRootObject = new JSONObject(strJson);

            if (jsonRootObject.has("total_count"))
                list.setTotalCount(jsonRootObject.getInt("total_count"));

            if (jsonRootObject.has("offset"))
                list.setOffset(jsonRootObject.getInt("offset"));

            if (jsonRootObject.has("limit"))
                list.setLimit(jsonRootObject.getInt("limit"));

            String baseUrl = "";

            if (jsonRootObject.has("base_url"))
                baseUrl = jsonRootObject.getString("base_url");

            // Get the tvSeries element
            List<TvSeries> tvSeriesList = new ArrayList<TvSeries>();

            // The series array is required; without it the whole page fails and null is returned.
            JSONArray jsonArray = jsonRootObject.getJSONArray("series");
            TvSeries tvSeries;

            for (int i = 0; i < jsonArray.length(); i++) {
                tvSeries = parseTvSeries(baseUrl, jsonArray.getJSONObject(i));

                if (tvSeries != null)
                    tvSeriesList.add(tvSeries);
            }

            list.setTvSeriesList(tvSeriesList);
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            return null;
        } catch (ClientProtocolException cpe) {
            cpe.printStackTrace();
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        } catch (JSONException jsone) {
            jsone.printStackTrace();
            return null;
        } finally {
            Util.close(inputStream);
        }

        return list;
    }

    public Movie getMovie(String movieId) {
        return getMovieWithDeviceId(movieId, Settings.getInstance().getDeviceId());
    }

    /**
     * Fetches one content item with verbose=true for the given device id, which also goes into the
     * User-Agent through Util.getHttpUserAgentWithDeviceId, so another device's id can be used
     * without changing Settings.
     */
    public Movie getMovieWithDeviceId(String movieId, String deviceId) {
        InputStream inputStream = null;
        HttpResponse response = null;
        String strJson = null;

        try {
            // Make GET Request and Execute
            StringBuffer url = new StringBuffer();
            // movieId is appended without encoding, directly after the path's trailing slash.
            url.append(cmsUrl("https://cms.videolearn.example/api/v.1.0/app/data/contents/") + movieId)
               .append("?device_id=" + deviceId)
               .append("&verbose=true");

            HttpGet get = new HttpGet(url.toString());
            get.addHeader("Referer", "videolearn.example");
            get.addHeader("User-Agent", Util.getHttpUserAgentWithDeviceId(deviceId));
            response = mHttpClient.execute(get);
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            return null;
        } catch (ClientProtocolException cpe) {
            cpe.printStackTrace();
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }

        if (response.getStatusLine() == null) {
            Log.e("kjw", "statusLine is null.");
            return null;
        }

        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            Log.e("kjw", "failed response of getMovie, statusCode: " + response.getStatusLine().getStatusCode());
            setErrorCodeAndMessage(response);
            return null;
        }

        if (response.getEntity() == null) {
            Log.e("kjw", "not contains a entity");
            return null;
        }

        try {
            inputStream = response.getEntity().getContent();

            if (inputStream == null) {
                Log.e("kjw", "inputstream is null");
                return null;
            }

            strJson = Util.convertToString(inputStream);

            // Close Stream
            inputStream.close();

            JSONObject jsonRootObject = new JSONObject(strJson);

            // An empty starting prefix is enough because parseMovie reads base_url from this same
            // root object and uses it when present.
            String baseUrl = "";

            return parseMovie(baseUrl, jsonRootObject);
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        } catch (ClientProtocolException cpe) {
            cpe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        } finally {
            Util.close(inputStream);
        }

        return null;
    }

    public Episode getEpisode(String episodeId) {
        return getEpisodeWithDeviceId(episodeId, Settings.getInstance().getDeviceId());
    }

	
	
	/**
	 * Same request as getMovieWithDeviceId, but the root is parsed as an Episode; its season id
	 * comes from its own serie_id field, since no series object is involved.
	 */
	public Episode getEpisodeWithDeviceId(String episodeId, String deviceId) {
		HttpResponse response = null;
		InputStream inputStream = null;
		try {
			String urlString = cmsUrl("https://cms.vendor.example/api/v.1.0/app/data/contents/") + episodeId;
			String subPath = "?device_id=" + deviceId;
			urlString += subPath;
			String verbose = "&verbose=true";
			urlString += verbose;
					
			HttpGet request = new HttpGet(urlString);
			request.addHeader("Referer", "vendor.example");
			request.addHeader(HTTP.USER_AGENT, Util.getHttpUserAgentWithDeviceId(deviceId));
			
			response = mHttpClient.execute(request);
			if (response.getStatusLine() == null) {
				Log.e("CmsClient", "statusLine is null.");
				return null;
			}
			
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e("CmsClient", "failed response of getEpisode, statusCode: " + response.getStatusLine().getStatusCode());
				setErrorCodeAndMessage(response);
				return null;
			}

			if (response.getEntity() == null) {
				Log.e("CmsClient", "not contains a entity");
				return null;
			}
			
			inputStream = response.getEntity().getContent();
			
			if (inputStream == null) { 
				Log.e("CmsClient", "inputstream is null");
				return null; 
			}
			
			String jsonString = Util.convertToString(inputStream);
			
			inputStream.close();
			inputStream = null;
			
			JSONObject jsonObject = new JSONObject(jsonString);
			// parseEpisode declares JSONException, so bad fields are caught by the clause below
			// and the method returns null.
			return parseEpisode("", jsonObject);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			Util.close(inputStream);
		}
		
		return null;
	}
	
	public TvSeries getTvSeries(String seriesId) {
		return getTvSeriesWithDeviceId(seriesId, Settings.getInstance().getDeviceId());
	}
	
	/**
	 * Fetches one series with verbose=true; parseTvSeries gives each episode the series' id,
	 * temp-free flag, poster URLs and age rating. getAllPurchaseList calls this to attach episodes
	 * to series purchases.
	 */
	public TvSeries getTvSeriesWithDeviceId(String seriesId, String deviceId) {
		HttpResponse response = null;
		InputStream inputStream = null;
		try {
			String urlString = cmsUrl("https://cms.vendor.example/api/v.1.0/app/data/series/") + seriesId;
			
			String subPath = "?device_id=" + deviceId;
			urlString += subPath;
			
			String verbose = "&verbose=true";
			urlString += verbose;
			HttpGet request = new HttpGet(urlString);
			request.addHeader("Referer", "vendor.example");
			request.addHeader(HTTP.USER_AGENT, Util.getHttpUserAgentWithDeviceId(deviceId));
			
			response = mHttpClient.execute(request);
			if (response.getStatusLine() == null) {
				Log.e("CmsClient", "statusLine is null.");
				return null;
			}
			
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e("CmsClient", "failed response getTvSeries, statusCode: " + response.getStatusLine().getStatusCode());
				setErrorCodeAndMessage(response);
				return null;
			}

			if (response.getEntity() == null) {
				Log.e("CmsClient", "not contains a entity");
				return null;
			}
			
			inputStream = response.getEntity().getContent();
			
			if (inputStream == null) { 
				Log.e("CmsClient", "inputstream is null");
				return null; 
			}
			
			String jsonString = Util.convertToString(inputStream);
			
			inputStream.close();
			inputStream = null;
			
			JSONObject jsonObject = new JSONObject(jsonString);

			// An empty prefix is replaced by the series object's own base_url when present, and
			// the same prefix then reaches every episode.
			return parseTvSeries("", jsonObject);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			Util.close(inputStream);
		}
		
		return null;
	}
	
	
	/**
	 * Fetches a content item whose kind is not known in advance; parseVideo picks Movie or Episode
	 * from the category field and returns null for any other or missing category, which callers
	 * see like a failure with no error fields set.
	 */
	public Video getVideo(String videoId) {
		HttpResponse response = null;
		InputStream inputStream = null;
		try {
			String urlString = cmsUrl("https://cms.vendor.example/api/v.1.0/app/data/contents/") + videoId;

			String subPath = "?device_id=" + Settings.getInstance().getDeviceId();
			urlString += subPath;
			
			String verbose = "&verbose=true";
			urlString += verbose;
			HttpGet request = new HttpGet(urlString);
			request.addHeader("Referer", "vendor.example");
			request.addHeader(HTTP.USER_AGENT, Util.getHttpUserAgent());
			
			response = mHttpClient.execute(request);
			if (response.getStatusLine() == null) {
				Log.e("CmsClient", "statusLine is null.");
				return null;
			}
			
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e("CmsClient", "failed response of getVideo, statusCode: " + response.getStatusLine().getStatusCode());
				setErrorCodeAndMessage(response);
				return null;
			}

			if (response.getEntity() == null) {
				Log.e("CmsClient", "not contains a entity");
				return null;
			}
			
			inputStream = response.getEntity().getContent();
			
			if (inputStream == null) { 
				Log.e("CmsClient", "inputstream is null");
				return null; 
			}
			
			String jsonString = Util.convertToString(inputStream);
			
			inputStream.close();
			inputStream = null;
			
			JSONObject jsonObject = new JSONObject(jsonString);
			
			return parseVideo("", jsonObject);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			Util.close(inputStream);
		}
		
		return null;
	}
	
	
	/**
	 * Builds a Purchase from one entry; the first parameter serves as the prefix handed to the
	 * nested parsers. The category chooses the nested object: "series" reads serie, "movie" reads
	 * content as a Movie, "episode" reads content as an Episode plus serie; any other category
	 * keeps only the top-level fields.
	 */
	private Purchase parsePurchase(String episodeId, JSONObject jsonObject) {
		Purchase purchase = new Purchase();
		
		try {
			if (jsonObject.has("order_id") && !jsonObject.isNull("order_id")) {
				purchase.setOrderId(jsonObject.getString("order_id"));
			}
			
			if (jsonObject.has("product_id") && !jsonObject.isNull("product_id")) {
				purchase.setProductId(jsonObject.getString("product_id"));
			}
			
			if (jsonObject.has("product_type") && !jsonObject.isNull("product_type")) {
				purchase.setProductType(jsonObject.getString("product_type"));
			}
			
			if (jsonObject.has("price_string") && !jsonObject.isNull("price_string")) {
				purchase.setPriceString(jsonObject.getString("price_string"));
			}
			
			if (jsonObject.has("purchase_date") && !jsonObject.isNull("purchase_date")) {
				// purchase_date is stored as the number returned by
				// Util.convertUTCTimeMillisFromDateFormat, the value the getProductPurchasedDate
				// methods return.
				purchase.setPurchaseDate(Util.convertUTCTimeMillisFromDateFormat(jsonObject.getString("purchase_date")));
			}

			if (jsonObject.has("category") && !jsonObject.isNull("category")) {
				purchase.setCategory(jsonObject.getString("category"));
			}

			if (purchase.getCategory() == null) {
				// Returned with no video or series attached; fetchAllPurchaseList and
				// loadPurchaseListFromLocal drop it because its category is null.
				return purchase;
			}
			
			if (purchase.getCategory().equals("series")) {
				if (jsonObject.has("serie") && !jsonObject.isNull("serie")) {
					TvSeries tvSeries = parseTvSeries(episodeId, jsonObject.getJSONObject("serie"));
					
					if (tvSeries != null) {
						purchase.setTvSeries(tvSeries);
					}
				}
				
			} else if (purchase.getCategory().equals("movie")) {
				if (jsonObject.has("content") && !jsonObject.isNull("content")) {
					Movie movie= parseMovie(episodeId, jsonObject.getJSONObject("content"));
					
					if (movie != null) {
						purchase.setVideo(movie);
					}
				}
			} else if (purchase.getCategory().equals("episode")) {
				
				if (jsonObject.has("content") && !jsonObject.isNull("content")) {
					Episode episode= parseEpisode(episodeId, jsonObject.getJSONObject("content"));
					
					if (episode != null) {
						purchase.setVideo(episode);
					}
				}
				
				// An episode purchase can carry both the episode and its series; it still goes to
				// the content list, because only "series" purchases go to the series list.
				if (jsonObject.has("serie") && !jsonObject.isNull("serie")) {
					TvSeries tvSeries = parseTvSeries(episodeId, jsonObject.getJSONObject("serie"));
					
					if (tvSeries != null) {
						purchase.setTvSeries(tvSeries);
					}
				}
			}
			
		} catch (JSONException e) {
			// JSON errors are passed on to the caller unchecked
			throw rethrowUnchecked(e);
		}
		
		return purchase;
	}
	

    /**
     * Copies each present, non-null field into a new User. Birthday makes a round trip, parsed to
     * UTC milliseconds and formatted back, so the stored text is the form
     * Util.convertUTCTimeString produces.
     */
    private User parseUser(JSONObject jo) {
        try {
            User user = new User();

            if(jo.has("email") && !jo.isNull("email")) {
                user.setEmail(jo.getString("email"));
            }
            if(jo.has("password") && !jo.isNull("password")) {
                user.setPassword(jo.getString("password"));
            }
            if(jo.has("name") && !jo.isNull("name")) {
                user.setName(jo.getString("name"));
            }
            if(jo.has("birthday") && !jo.isNull("birthday")) {
                user.setBirthday(
                        Util.convertUTCTimeString(
                                Util.convertUTCTimeMillisFromDateFormat(jo.getString("birthday"))
                        )
                );
            }
            if(jo.has("sex") && !jo.isNull("sex")) {
                int sex = jo.getInt("sex");

                // sex is an ordinal into Sex.values(); values outside 0 to length-1 leave sex
                // unset instead of throwing, so with three constants both 3 and -1 are ignored.
                if(sex >= 0 && sex < Sex.values().length) {
                    user.setSex(Sex.values()[sex]);
                }
            }
            if(jo.has("telephone") && !jo.isNull("telephone")) {
                user.setTelephone(jo.getString("telephone"));
            }
            if(jo.has("region") && !jo.isNull("region")) {
                user.setRegion(jo.getString("region"));
            }

            return user;
        } catch(Throwable undeclared$) {
            throw rethrowUnchecked(undeclared$);
        }
    }

    /**
     * Maps device_id, device_type (stored as the model) and registration_date (converted to
     * milliseconds); missing keys leave those fields at Device's defaults.
     */
    private Device parseDevice(JSONObject jo) {
        try {
            Device device = new Device();

            if(jo.has("device_id") && !jo.isNull("device_id")) {
                device.setId(jo.getString("device_id"));
            }
            if(jo.has("device_type") && !jo.isNull("device_type")) {
                device.setModel(jo.getString("device_type"));
            }
            if(jo.has("registration_date") && !jo.isNull("registration_date")) {
                device.setRegistrationTimeMillis(
                        Util.convertUTCTimeMillisFromDateFormat(jo.getString("registration_date"))
                );
            }

            return device;
        } catch(Throwable undeclared$) {
            throw rethrowUnchecked(undeclared$);
        }
    }

    private PromoBanner parsePromoBanner(String baseUrl, JSONObject jo) {
        try {
            PromoBanner promoBanner = new PromoBanner();

            if(jo.has("id") && !jo.isNull("id")) {
                promoBanner.setId(jo.getString("id"));
            }
            if(jo.has("category") && !jo.isNull("category")) {
                // 0 for movies, 1 for everything else
                if(jo.getString("category").equals("movie")) {
                    promoBanner.setType(0);
                } else {
                    promoBanner.setType(1);
                }
            }
            if(jo.has("name") && !jo.isNull("name")) {
                promoBanner.setEnglishTitle(jo.getString("name"));
            }
            if(jo.has("region") && !jo.isNull("region")) {
                promoBanner.setRegion(jo.getString("region"));
            }
            if(jo.has("caption") && !jo.isNull("caption")) {
                promoBanner.setDescription(jo.getString("caption"));
            }
            // A level that cannot be read as a number is printed and skipped, whereas a bad
            // rating_star just below fails the banner and with it the whole banner list.
            if(jo.has("level") && !jo.isNull("level")) {
                try {
                    promoBanner.setLevel((float)jo.getDouble("level"));
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
            if(jo.has("rating_star") && !jo.isNull("rating_star")) {
                promoBanner.setRating((float)jo.getDouble("rating_star"));
            }
            if(jo.has("image_url") && !jo.isNull("image_url")) {
                String path = jo.getString("image_url");

                // The image path is prefixed with baseUrl only when non-empty, so an empty path
                // leaves the banner without an image URL.
                if(!Util.isEmpty(path)) {
                    promoBanner.setBannerImageUrl(
                            baseUrl + path
                    );
                }
            }
            // Only whether a preview exists is kept; the preview URL itself is not stored on the
            // banner.
            if(jo.has("preview_movie") && !jo.isNull("preview_movie")) {
                String url = jo.getString("preview_movie");

                if(!Util.isEmpty(url)) {
                    promoBanner.setHasPreview(true);
                }
            }

            return promoBanner;
        } catch(Throwable undeclared$) {
            throw rethrowUnchecked(undeclared$);
        }
    }

    /**
     * The type comes from the caller (0 for the movies array, 1 for series in getBestContentList),
     * not from the JSON; like banners, only a preview flag is kept, not the preview URL.
     */
    private BestVideo parseBestContent(int type, String baseUrl, JSONObject jo) {
        try {
            BestVideo bestVideo = new BestVideo();

            bestVideo.setType(type);

            if(jo.has("id") && !jo.isNull("id")) {
                bestVideo.setId(jo.getString("id"));
            }
            if(jo.has("name") && !jo.isNull("name")) {
                bestVideo.setTitle(jo.getString("name"));
            }
            if(jo.has("region") && !jo.isNull("region")) {
                bestVideo.setRegion(jo.getString("region"));
            }
            if(jo.has("image_poster") && !jo.isNull("image_poster")) {
                String path = jo.getString("image_poster");

                if(!Util.isEmpty(path)) {
                    bestVideo.setPosterUrl(
                            baseUrl + path
                    );
                }
            }
            if(jo.has("preview_movie") && !jo.isNull("preview_movie")) {
                String url = jo.getString("preview_movie");

                if(!Util.isEmpty(url)) {
                    bestVideo.setHasPreview(true);
                }
            }

            return bestVideo;
        } catch(Throwable undeclared$) {
            throw rethrowUnchecked(undeclared$);
        }
    }

    /**
     * Maps one series object. Its own base_url, if present, replaces the passed prefix before any
     * media path is built, and that prefix also goes to every episode.
     */
    private TvSeries parseTvSeries(String baseUrl, JSONObject jo) {
        try {
            TvSeries tvSeries = new TvSeries();

            // Must run before the path fields below: passed "A/" and object base_url "B/" with
            // image_poster "p.jpg" give "B/p.jpg".
            if(jo.has("base_url") && !jo.isNull("base_url")) {
                baseUrl = jo.getString("base_url");
            }
            if(jo.has("id") && !jo.isNull("id")) {
                tvSeries.setId(jo.getString("id"));
            }
            if(jo.has("name") && !jo.isNull("name")) {
                tvSeries.setTitle(jo.getString("name"));
            }
            if(jo.has("name_english") && !jo.isNull("name_english")) {
                tvSeries.setEnglishTitle(jo.getString("name_english"));
            }
            if(jo.has("product_id") && !jo.isNull("product_id")) {
                tvSeries.setProductId(jo.getString("product_id"));
            }
            if(jo.has("is_temp_free") && !jo.isNull("is_temp_free")) {
                tvSeries.setIsTempFree(jo.getBoolean("is_temp_free"));
            }
            if(jo.has("in_store") && !jo.isNull("in_store")) {
                tvSeries.setInStore(jo.getBoolean("in_store"));
            }
            if(jo.has("running_time") && !jo.isNull("running_time")) {
                tvSeries.setRunningTime(jo.getInt("running_time"));
            }
            if(jo.has("rating_star") && !jo.isNull("rating_star")) {
                tvSeries.setRating((float)jo.getDouble("rating_star"));
            }
            if(jo.has("rating_age") && !jo.isNull("rating_age")) {
                tvSeries.setAgeRating(jo.getInt("rating_age"));
            }
            if(jo.has("level") && !jo.isNull("level")) {
                tvSeries.setLevel((float)jo.getDouble("level"));
            }
            if(jo.has("intro") && !jo.isNull("intro")) {
                tvSeries.setIntro(jo.getString("intro"));
            }
            if(jo.has("price") && !jo.isNull("price")) {
                tvSeries.setPrice(jo.getInt("price"));
            }
            if(jo.has("discount_price") && !jo.isNull("discount_price")) {
                tvSeries.setDiscountPrice(jo.getInt("discount_price"));
            }
            if(jo.has("country") && !jo.isNull("country")) {
                tvSeries.setCountry(jo.getString("country"));
            }
            if(jo.has("dialogue_highlight") && !jo.isNull("dialogue_highlight")) {
                String path = jo.getString("dialogue_highlight");

                if(!Util.isEmpty(path)) {
                    tvSeries.setKeyExpressionUrl(
                            baseUrl + path
                    );
                }
            }
            if(jo.has("director") && !jo.isNull("director")) {
                tvSeries.setDirector(jo.getString("director"));
            }
            if(jo.has("actors") && !jo.isNull("actors")) {
                tvSeries.setActors(jo.getString("actors"));
            }
            if(jo.has("grade_no") && !jo.isNull("grade_no")) {
                tvSeries.setGradeNo(jo.getString("grade_no"));
            }
            if(jo.has("create_year") && !jo.isNull("create_year")) {
                tvSeries.setCreateYear(jo.getString("create_year"));
            }
            if(jo.has("create_month") && !jo.isNull("create_month")) {
                tvSeries.setCreateMonth(jo.getString("create_month"));
            }
            if(jo.has("grade_subject") && !jo.isNull("grade_subject")) {
                tvSeries.setGradeSubject(jo.getString("grade_subject"));
            }
            if(jo.has("grade_suggestive") && !jo.isNull("grade_suggestive")) {
                tvSeries.setGradeSuggestive(jo.getString("grade_suggestive"));
            }
            if(jo.has("grade_violence") && !jo.isNull("grade_violence")) {
                tvSeries.setGradeViolence(jo.getString("grade_violence"));
            }
            if(jo.has("grade_horror") && !jo.isNull("grade_horror")) {
                tvSeries.setGradeHorror(jo.getString("grade_horror"));
            }
            if(jo.has("grade_drug") && !jo.isNull("grade_drug")) {
                tvSeries.setGradeDrug(jo.getString("grade_drug"));
            }
            if(jo.has("grade_line") && !jo.isNull("grade_line")) {
                tvSeries.setGradeLine(jo.getString("grade_line"));
            }
            if(jo.has("grade_copy") && !jo.isNull("grade_copy")) {
                tvSeries.setGradeCopy(jo.getString("grade_copy"));
            }
            // Series read the keys ending in _average, while movies, episodes and list items read
            // english_grade_listening and its siblings without that suffix.
            if(jo.has("english_grade_listening_average") && !jo.isNull("english_grade_listening_average")) {
                tvSeries.setListeningLevel(
                        jo.getInt("english_grade_listening_average")
                );
            }
            if(jo.has("english_grade_vocabulary_average") && !jo.isNull("english_grade_vocabulary_average")) {
                tvSeries.setVocabularyLevel(
                        jo.getInt("english_grade_vocabulary_average")
                );
            }
            if(jo.has("english_grade_grammar_average") && !jo.isNull("english_grade_grammar_average")) {
                tvSeries.setGrammarLevel(jo.getInt("english_grade_grammar_average"));
            }

            // At most two genres, each added only when non-empty; genre_1 "Drama" with an empty
            // genre_2 gives a one-element list.
            List<String> genres = new ArrayList<>();

            if(jo.has("genre_1") && !jo.isNull("genre_1")) {
                String genre = jo.getString("genre_1");
                if(!Util.isEmpty(genre)) {
                    genres.add(genre);
                }
            }
            if(jo.has("genre_2") && !jo.isNull("genre_2")) {
                String genre = jo.getString("genre_2");
                if(!Util.isEmpty(genre)) {
                    genres.add(genre);
                }
            }

            tvSeries.setGenres(genres);

            if(jo.has("summary") && !jo.isNull("summary")) {
                tvSeries.setSynopsis(jo.getString("summary"));
            }

            // key 0: poster image, key 1: wide image
            SparseArray<String> posterUrls = new SparseArray<>();

            // The poster goes under key 0 and the wide image under key 1; a missing or empty path
            // leaves that key absent.
            if(jo.has("image_poster") && !jo.isNull("image_poster")) {
                String path = jo.getString("image_poster");
                if(!Util.isEmpty(path)) {
                    posterUrls.put(
                            0,
                            baseUrl + path
                    );
                }
            }
            if(jo.has("image_wide") && !jo.isNull("image_wide")) {
                String path = jo.getString("image_wide");
                if(!Util.isEmpty(path)) {
                    posterUrls.put(
                            1,
                            baseUrl + path
                    );
                }
            }

            tvSeries.setPosterUrls(posterUrls);

            if(jo.has("preview_movie") && !jo.isNull("preview_movie")) {
                String path = jo.getString("preview_movie");
                if(!Util.isEmpty(path)) {
                    tvSeries.setPreviewVideoUrl(
                            baseUrl + path
                    );
                    tvSeries.setHasPreview(true);
                }
            }
            if(jo.has("preview_caption") && !jo.isNull("preview_caption")) {
                String path = jo.getString("preview_caption");
                if(!Util.isEmpty(path)) {
                    tvSeries.setPreviewSubtitleUrl(
                            baseUrl + path
                    );
                }
            }

            if(jo.has("service_info") && !jo.isNull("service_info")) {
                tvSeries.setServiceInfo(jo.getString("service_info"));
            }

            List<Episode> episodes = new ArrayList<>();

            // Only presence is checked here, so episodes must be an array when present: a JSON
            // null makes getJSONArray throw and the series fails to parse.
            if(jo.has("episodes")) {
                JSONArray ja = jo.getJSONArray("episodes");

                if(ja != null) {
                    int length = ja.length();

                    for(int i = 0; i < length; i++) {
                        // Each episode is parsed with the series' prefix after any override above,
                        // then takes the series' id as its season id, and its temp-free flag,
                        // poster URLs and age rating, replacing any values from the episode's own
                        // fields.
                        Episode episode = parseEpisode(baseUrl, ja.getJSONObject(i));

                        if(episode != null) {
                            episode.setSeasonId(
                                    tvSeries.getId()
                            );
                            episode.setIsTempFree(
                                    tvSeries.getIsTempFree()
                            );
                            episode.setPosterUrls(
                                    tvSeries.getPosterUrls()
                            );
                            episode.setAgeRating(
                                    tvSeries.getAgeRating()
                            );

                            episodes.add(episode);
                        }
                    }
                }
            }

            // An empty episode list is set when the key is missing, never null.
            tvSeries.setEpisodes(episodes);

            return tvSeries;
        } catch(Throwable undeclared$) {
            throw rethrowUnchecked(undeclared$);
        }
    }

    private Video parseVideo(String baseUrl, JSONObject jo) {
        try {
            String category = null;

            if(jo.has("category") && !jo.isNull("category")) {
                category = jo.getString("category");
            }

            // A missing, null or empty category returns null before any parsing.
            if(Util.isEmpty(category)) {
                return null;
            }

            if(category.equals("movie")) {
                return parseMovie(baseUrl, jo);
            } else if(category.equals("episode")) {
                return parseEpisode(baseUrl, jo);
            } else {
                return null;
            }
        } catch(Throwable undeclared$) {
            throw rethrowUnchecked(undeclared$);
        }
    }

    /**
     * Maps one content object to a Movie; the object's own base_url, if present, replaces the
     * passed prefix first, and every media path below is that prefix joined to the relative path.
     */
    private Movie parseMovie(String baseUrl, JSONObject jo) {
        try {
            Movie movie = new Movie();

            if(jo.has("base_url") && !jo.isNull("base_url")) {
                baseUrl = jo.getString("base_url");
            }
            if(jo.has("id") && !jo.isNull("id")) {
                movie.setContentId(jo.getString("id"));
            }
            if(jo.has("name") && !jo.isNull("name")) {
                movie.setTitle(jo.getString("name"));
            }
            if(jo.has("name_english") && !jo.isNull("name_english")) {
                movie.setEnglishTitle(jo.getString("name_english"));
            }
            if(jo.has("product_id") && !jo.isNull("product_id")) {
                movie.setProductId(jo.getString("product_id"));
            }
            if(jo.has("running_time") && !jo.isNull("running_time")) {
                movie.setRunningTime(jo.getInt("running_time"));
            }
            if(jo.has("rating_star") && !jo.isNull("rating_star")) {
                movie.setRating((float)jo.getDouble("rating_star"));
            }
            if(jo.has("rating_age") && !jo.isNull("rating_age")) {
                movie.setAgeRating(jo.getInt("rating_age"));
            }
            if(jo.has("level") && !jo.isNull("level")) {
                movie.setLevel((float)jo.getDouble("level"));
            }
            if(jo.has("intro") && !jo.isNull("intro")) {
                movie.setIntro(jo.getString("intro"));
            }
            if(jo.has("price") && !jo.isNull("price")) {
                movie.setPrice(jo.getInt("price"));
            }
            if(jo.has("country") && !jo.isNull("country")) {
                movie.setCountry(jo.getString("country"));
            }
            // file_size is read as a long, so sizes above 2^31-1 bytes still fit.
            if(jo.has("file_size") && !jo.isNull("file_size")) {
                movie.setFileSize(jo.getLong("file_size"));
            }
            if(jo.has("free_count") && !jo.isNull("free_count")) {
                movie.setFreeCount(jo.getInt("free_count"));
            }
            if(jo.has("dialogue_highlight") && !jo.isNull("dialogue_highlight")) {
                String path = jo.getString("dialogue_highlight");

                if(!Util.isEmpty(path)) {
                    movie.setKeyExpressionUrl(
                            baseUrl + path
                    );
                }
            }
            if(jo.has("director") && !jo.isNull("director")) {
                movie.setDirector(jo.getString("director"));
            }
            if(jo.has("actors") && !jo.isNull("actors")) {
                movie.setActors(jo.getString("actors"));
            }
            if(jo.has("grade_no") && !jo.isNull("grade_no")) {
                movie.setGradeNo(jo.getString("grade_no"));
            }
            if(jo.has("create_year") && !jo.isNull("create_year")) {
                movie.setCreateYear(jo.getString("create_year"));
            }
            if(jo.has("create_month") && !jo.isNull("create_month")) {
                movie.setCreateMonth(jo.getString("create_month"));
            }
            if(jo.has("grade_subject") && !jo.isNull("grade_subject")) {
                movie.setGradeSubject(jo.getString("grade_subject"));
            }
            if(jo.has("grade_suggestive") && !jo.isNull("grade_suggestive")) {
                movie.setGradeSuggestive(jo.getString("grade_suggestive"));
            }
            if(jo.has("grade_violence") && !jo.isNull("grade_violence")) {
                movie.setGradeViolence(jo.getString("grade_violence"));
            }
            if(jo.has("grade_horror") && !jo.isNull("grade_horror")) {
                movie.setGradeHorror(jo.getString("grade_horror"));
            }
            if(jo.has("grade_drug") && !jo.isNull("grade_drug")) {
                movie.setGradeDrug(jo.getString("grade_drug"));
            }
            if(jo.has("grade_line") && !jo.isNull("grade_line")) {
                movie.setGradeLine(jo.getString("grade_line"));
            }
            if(jo.has("grade_copy") && !jo.isNull("grade_copy")) {
                movie.setGradeCopy(jo.getString("grade_copy"));
            }
            if(jo.has("discount_price") && !jo.isNull("discount_price")) {
                movie.setDiscountPrice(jo.getInt("discount_price"));
            }
            if(jo.has("english_grade_listening") && !jo.isNull("english_grade_listening")) {
                movie.setListeningLevel(jo.getInt("english_grade_listening"));
            }
            if(jo.has("english_grade_vocabulary") && !jo.isNull("english_grade_vocabulary")) {
                movie.setVocabularyLevel(jo.getInt("english_grade_vocabulary"));
            }
            if(jo.has("english_grade_grammar") && !jo.isNull("english_grade_grammar")) {
                movie.setGrammarLevel(jo.getInt("english_grade_grammar"));
            }

            List<String> genres = new ArrayList<>();

            if(jo.has("genre_1") && !jo.isNull("genre_1")) {
                String genre = jo.getString("genre_1");
                if(!Util.isEmpty(genre)) {
                    genres.add(genre);
                }
            }
            if(jo.has("genre_2") && !jo.isNull("genre_2")) {
                String genre = jo.getString("genre_2");
                if(!Util.isEmpty(genre)) {
                    genres.add(genre);
                }
            }

            movie.setGenres(genres);

            if(jo.has("summary") && !jo.isNull("summary")) {
                movie.setSynopsis(jo.getString("summary"));
            }

            // key 0: poster image, key 1: wide image
            SparseArray<String> posterUrls = new SparseArray<>();

            if(jo.has("image_poster") && !jo.isNull("image_poster")) {
                String path = jo.getString("image_poster");
                if(!Util.isEmpty(path)) {
                    posterUrls.put(
                            0,
                            baseUrl + path
                    );
                }
            }
            if(jo.has("image_wide") && !jo.isNull("image_wide")) {
                String path = jo.getString("image_wide");
                if(!Util.isEmpty(path)) {
                    posterUrls.put(
                            1,
                            baseUrl + path
                    );
                }
            }

            movie.setPosterUrls(posterUrls);

            // content_movie and content_caption give the playable video and its subtitles; prefix
            // "B/" with "v.m3u8" gives "B/v.m3u8", and an empty path leaves the URL unset.
            if(jo.has("content_movie") && !jo.isNull("content_movie")) {
                String path = jo.getString("content_movie");
                if(!Util.isEmpty(path)) {
                    movie.setVideoUrl(
                            baseUrl + path
                    );
                }
            }
            if(jo.has("content_caption") && !jo.isNull("content_caption")) {
                String path = jo.getString("content_caption");
                if(!Util.isEmpty(path)) {
                    movie.setSubtitleUrl(
                            baseUrl + path
                    );
                }
            }
            // hasPreview is set only together with a non-empty preview path, so a missing or empty
            // one leaves the flag at the model's default.
            if(jo.has("preview_movie") && !jo.isNull("preview_movie")) {
                String path = jo.getString("preview_movie");
                if(!Util.isEmpty(path)) {
                    movie.setPreviewVideoUrl(
                            baseUrl + path
                    );
                    movie.setHasPreview(true);
                }
            }
            if(jo.has("preview_caption") && !jo.isNull("preview_caption")) {
                String path = jo.getString("preview_caption");
                if(!Util.isEmpty(path)) {
                    movie.setPreviewSubtitleUrl(
                            baseUrl + path
                    );
                }
            }

            if(jo.has("service_info") && !jo.isNull("service_info")) {
                movie.setServiceInfo(jo.getString("service_info"));
            }

            return movie;
        } catch(Throwable undeclared$) {
            throw rethrowUnchecked(undeclared$);
        }
    }

    /**
     * Declares JSONException instead of rethrowing it unchecked, so the JSONException clause in
     * each list method turns one bad entry into a null result for the whole page.
     */
    private NewWork parseNewWork(String base, JSONObject object) throws JSONException
    {
        NewWork newWork = new NewWork();
        
        // The item's own base_url wins over the page's, so mixed sources in one page get their own
        // prefixes.
        if (object.has("base_url") && !object.isNull("base_url"))
            base = object.getString("base_url");

        if (object.has("id") && !object.isNull("id"))
            newWork.setContentId(object.getString("id"));
        
        if (object.has("name") && !object.isNull("name"))
            newWork.setTitle(object.getString("name"));
        if (object.has("ctype") && !object.isNull("ctype"))
            newWork.setContentType(object.getString("ctype"));
        
        if (object.has("name_english") && !object.isNull("name_english"))
            newWork.setEnglishTitle(object.getString("name_english"));
        if (object.has("product_id") && !object.isNull("product_id"))
            newWork.setProductId(object.getString("product_id"));
        if (object.has("running_time") && !object.isNull("running_time"))
            newWork.setRunningTime(object.getInt("running_time"));
        if (object.has("rating_star") && !object.isNull("rating_star"))
            newWork.setRating((float) object.getDouble("rating_star"));
        if (object.has("rating_age") && !object.isNull("rating_age"))
            newWork.setAgeRating(object.getInt("rating_age"));
        if (object.has("level") && !object.isNull("level"))
            newWork.setLevel((float) object.getDouble("level"));
        if (object.has("intro") && !object.isNull("intro"))
            newWork.setIntro(object.getString("intro"));
        if (object.has("price") && !object.isNull("price"))
            newWork.setPrice(object.getInt("price"));
        if (object.has("country") && !object.isNull("country"))
            newWork.setCountry(object.getString("country"));
        if (object.has("file_size") && !object.isNull("file_size"))
            newWork.setFileSize(object.getLong("file_size"));
        if (object.has("free_count") && !object.isNull("free_count"))
            newWork.setFreeCount(object.getInt("free_count"));
        if (object.has("dialogue_highlight") && !object.isNull("dialogue_highlight")) {
            String keyExpressionUrl = object.getString("dialogue_highlight");
            if (!Util.isEmpty(keyExpressionUrl)) {
                keyExpressionUrl = base + keyExpressionUrl;
                newWork.setKeyExpressionUrl(keyExpressionUrl);
            }
        }
        if (object.has("director") && !object.isNull("director"))
            newWork.setDirector(object.getString("director"));
        if (object.has("actors") && !object.isNull("actors"))
            newWork.setActors(object.getString("actors"));
        // region is read here, where parseMovie reads none.
        if (object.has("region") && !object.isNull("region"))
            newWork.setRegion(object.getString("region"));
        
        if (object.has("grade_no") && !object.isNull("grade_no"))
            newWork.setGradeNo(object.getString("grade_no"));
        if (object.has("create_year") && !object.isNull("create_year"))
            newWork.setCreateYear(object.getString("create_year"));
        if (object.has("create_month") && !object.isNull("create_month"))
            newWork.setCreateMonth(object.getString("create_month"));
        if (object.has("grade_subject") && !object.isNull("grade_subject"))
            newWork.setGradeSubject(object.getString("grade_subject"));
        if (object.has("grade_suggestive") && !object.isNull("grade_suggestive"))
            newWork.setGradeSuggestive(object.getString("grade_suggestive"));
        if (object.has("grade_violence") && !object.isNull("grade_violence"))
            newWork.setGradeViolence(object.getString("grade_violence"));
        if (object.has("grade_horror") && !object.isNull("grade_horror"))
            newWork.setGradeHorror(object.getString("grade_horror"));
        if (object.has("grade_drug") && !object.isNull("grade_drug"))
            newWork.setGradeDrug(object.getString("grade_drug"));
        if (object.has("grade_line") && !object.isNull("grade_line"))
            newWork.setGradeLine(object.getString("grade_line"));
        if (object.has("grade_copy") && !object.isNull("grade_copy"))
            newWork.setGradeCopy(object.getString("grade_copy"));
        
        if (object.has("discount_price") && !object.isNull("discount_price"))
            newWork.setDiscountPrice(object.getInt("discount_price"));
        if (object.has("english_grade_listening") && !object.isNull("english_grade_listening"))
            newWork.setListeningLevel(object.getInt("english_grade_listening"));
        if (object.has("english_grade_vocabulary") && !object.isNull("english_grade_vocabulary"))
            newWork.setVocabularyLevel(object.getInt("english_grade_vocabulary"));
        if (object.has("english_grade_grammar") && !object.isNull("english_grade_grammar"))
            newWork.setGrammarLevel(object.getInt("english_grade_grammar"));
        
        // Up to two non-empty genres, in key order.
        List<String> genres = new ArrayList<>();
        if (object.has("genre_1") && !object.isNull("genre_1")) {
            String genre = object.getString("genre_1");
            if (!Util.isEmpty(genre))
                genres.add(genre);
        }
        if (object.has("genre_2") && !object.isNull("genre_2")) {
            String genre = object.getString("genre_2");
            if (!Util.isEmpty(genre))
                genres.add(genre);
        }
        newWork.setGenres(genres);
        
        if (object.has("summary") && !object.isNull("summary"))
            newWork.setSynopsis(object.getString("summary"));
        
        // key 0: poster image, key 1: wide image
        SparseArray<String> posterUrls = new SparseArray<>();
        // Poster under key 0 and wide image under key 1, each prefixed with base, e.g. base "B/"
        // and "w.jpg" gives "B/w.jpg".
        if (object.has("image_poster") && !object.isNull("image_poster")) {
            String posterUrl = object.getString("image_poster");
            if (!Util.isEmpty(posterUrl)) {
                posterUrl = base + posterUrl;
                posterUrls.put(0, posterUrl);
            }
        }
        if (object.has("image_wide") && !object.isNull("image_wide")) {
            String posterUrl = object.getString("image_wide");
            if (!Util.isEmpty(posterUrl)) {
                posterUrl = base + posterUrl;
                posterUrls.put(1, posterUrl);
            }
        }
        newWork.setPosterUrls(posterUrls);
        
        if (object.has("content_movie") && !object.isNull("content_movie")) {
            String videoUrl = object.getString("content_movie");
            if (!Util.isEmpty(videoUrl)) {
                videoUrl = base + videoUrl;
                newWork.setVideoUrl(videoUrl);
            }
        }
        
        if (object.has("content_caption") && !object.isNull("content_caption")) {
            String subtitleUrl = object.getString("content_caption");
            if (!Util.isEmpty(subtitleUrl)) {
                subtitleUrl = base + subtitleUrl;
                newWork.setSubtitleUrl(subtitleUrl);
            }
        }
        
        // Preview URL and hasPreview are set together, only for a non-empty path.
        if (object.has("preview_movie") && !object.isNull("preview_movie")) {
            String previewVideoUrl = object.getString("preview_movie");
            if (!Util.isEmpty(previewVideoUrl)) {
                previewVideoUrl = base + previewVideoUrl;
                newWork.setPreviewVideoUrl(previewVideoUrl);
                newWork.setHasPreview(true);
            }
        }
        
        if (object.has("preview_caption") && !object.isNull("preview_caption")) {
            String previewSubtitleUrl = object.getString("preview_caption");
            if (!Util.isEmpty(previewSubtitleUrl)) {
                previewSubtitleUrl = base + previewSubtitleUrl;
                newWork.setPreviewSubtitleUrl(previewSubtitleUrl);
            }
        }
        
        if (object.has("service_info") && !object.isNull("service_info"))
            newWork.setServiceInfo(object.getString("service_info"));
        
        return newWork;
    }
    
    /**
     * Same mapping as parseNewWork, field for field, into a Theme, including the object's own
     * base_url overriding the passed prefix.
     */
    private Theme parseTheme(String base, JSONObject object) throws JSONException
    {
        Theme theme = new Theme();
        
        if (object.has("base_url") && !object.isNull("base_url"))
            base = object.getString("base_url");
        
        if (object.has("id") && !object.isNull("id"))
            theme.setContentId(object.getString("id"));
        
        if (object.has("name") && !object.isNull("name"))
            theme.setTitle(object.getString("name"));
        if (object.has("ctype") && !object.isNull("ctype"))
            theme.setContentType(object.getString("ctype"));
        
        if (object.has("name_english") && !object.isNull("name_english"))
            theme.setEnglishTitle(object.getString("name_english"));
        if (object.has("product_id") && !object.isNull("product_id"))
            theme.setProductId(object.getString("product_id"));
        if (object.has("running_time") && !object.isNull("running_time"))
            theme.setRunningTime(object.getInt("running_time"));
        if (object.has("rating_star") && !object.isNull("rating_star"))
            theme.setRating((float) object.getDouble("rating_star"));
        if (object.has("rating_age") && !object.isNull("rating_age"))
            theme.setAgeRating(object.getInt("rating_age"));
        if (object.has("level") && !object.isNull("level"))
            theme.setLevel((float) object.getDouble("level"));
        if (object.has("intro") && !object.isNull("intro"))
            theme.setIntro(object.getString("intro"));
        if (object.has("price") && !object.isNull("price"))
            theme.setPrice(object.getInt("price"));
        if (object.has("country") && !object.isNull("country"))
            theme.setCountry(object.getString("country"));
        if (object.has("file_size") && !object.isNull("file_size"))
            theme.setFileSize(object.getLong("file_size"));
        if (object.has("free_count") && !object.isNull("free_count"))
            theme.setFreeCount(object.getInt("free_count"));
        // Relative paths get the prefix only when non-empty, as in the other parsers.
        if (object.has("dialogue_highlight") && !object.isNull("dialogue_highlight")) {
            String keyExpressionUrl = object.getString("dialogue_highlight");
            if (!Util.isEmpty(keyExpressionUrl)) {
                keyExpressionUrl = base + keyExpressionUrl;
                theme.setKeyExpressionUrl(keyExpressionUrl);
            }
        }
        if (object.has("director") && !object.isNull("director"))
            theme.setDirector(object.getString("director"));
        if (object.has("actors") && !object.isNull("actors"))
            theme.setActors(object.getString("actors"));
        if (object.has("region") && !object.isNull("region"))
            theme.setRegion(object.getString("region"));
        
        if (object.has("grade_no") && !object.isNull("grade_no"))
            theme.setGradeNo(object.getString("grade_no"));
        if (object.has("create_year") && !object.isNull("create_year"))
            theme.setCreateYear(object.getString("create_year"));
        if (object.has("create_month") && !object.isNull("create_month"))
            theme.setCreateMonth(object.getString("create_month"));
        if (object.has("grade_subject") && !object.isNull("grade_subject"))
            theme.setGradeSubject(object.getString("grade_subject"));
        if (object.has("grade_suggestive") && !object.isNull("grade_suggestive"))
            theme.setGradeSuggestive(object.getString("grade_suggestive"));
        if (object.has("grade_violence") && !object.isNull("grade_violence"))
            theme.setGradeViolence(object.getString("grade_violence"));
        if (object.has("grade_horror") && !object.isNull("grade_horror"))
            theme.setGradeHorror(object.getString("grade_horror"));
        if (object.has("grade_drug") && !object.isNull("grade_drug"))
            theme.setGradeDrug(object.getString("grade_drug"));
        if (object.has("grade_line") && !object.isNull("grade_line"))
            theme.setGradeLine(object.getString("grade_line"));
        if (object.has("grade_copy") && !object.isNull("grade_copy"))
            theme.setGradeCopy(object.getString("grade_copy"));
        
        if (object.has("discount_price") && !object.isNull("discount_price"))
            theme.setDiscountPrice(object.getInt("discount_price"));
        if (object.has("english_grade_listening") && !object.isNull("english_grade_listening"))
            theme.setListeningLevel(object.getInt("english_grade_listening"));
        if (object.has("english_grade_vocabulary") && !object.isNull("english_grade_vocabulary"))
            theme.setVocabularyLevel(object.getInt("english_grade_vocabulary"));
        if (object.has("english_grade_grammar") && !object.isNull("english_grade_grammar"))
            theme.setGrammarLevel(object.getInt("english_grade_grammar"));
        
        List<String> genres = new ArrayList<>();
        if (object.has("genre_1") && !object.isNull("genre_1")) {
            String genre = object.getString("genre_1");
            if (!Util.isEmpty(genre))
                genres.add(genre);
        }
        if (object.has("genre_2") && !object.isNull("genre_2")) {
            String genre = object.getString("genre_2");
            if (!Util.isEmpty(genre))
                genres.add(genre);
        }
        theme.setGenres(genres);
        
        if (object.has("summary") && !object.isNull("summary"))
            theme.setSynopsis(object.getString("summary"));
        
        // key 0: poster image, key 1: wide image
        SparseArray<String> posterUrls = new SparseArray<>();
        if (object.has("image_poster") && !object.isNull("image_poster")) {
            String posterUrl = object.getString("image_poster");
            if (!Util.isEmpty(posterUrl)) {
                posterUrl = base + posterUrl;
                posterUrls.put(0, posterUrl);
            }
        }
        if (object.has("image_wide") && !object.isNull("image_wide")) {
            String posterUrl = object.getString("image_wide");
            if (!Util.isEmpty(posterUrl)) {
                posterUrl = base + posterUrl;
                posterUrls.put(1, posterUrl);
            }
        }
        theme.setPosterUrls(posterUrls);
        
        if (object.has("content_movie") && !object.isNull("content_movie")) {
            String videoUrl = object.getString("content_movie");
            if (!Util.isEmpty(videoUrl)) {
                videoUrl = base + videoUrl;
                theme.setVideoUrl(videoUrl);
            }
        }
        
        if (object.has("content_caption") && !object.isNull("content_caption")) {
            String subtitleUrl = object.getString("content_caption");
            if (!Util.isEmpty(subtitleUrl)) {
                subtitleUrl = base + subtitleUrl;
                theme.setSubtitleUrl(subtitleUrl);
            }
        }
        
        if (object.has("preview_movie") && !object.isNull("preview_movie")) {
            String previewVideoUrl = object.getString("preview_movie");
            if (!Util.isEmpty(previewVideoUrl)) {
                previewVideoUrl = base + previewVideoUrl;
                theme.setPreviewVideoUrl(previewVideoUrl);
                theme.setHasPreview(true);
            }
        }
        
        if (object.has("preview_caption") && !object.isNull("preview_caption")) {
            String previewSubtitleUrl = object.getString("preview_caption");
            if (!Util.isEmpty(previewSubtitleUrl)) {
                previewSubtitleUrl = base + previewSubtitleUrl;
                theme.setPreviewSubtitleUrl(previewSubtitleUrl);
            }
        }
        
        if (object.has("service_info") && !object.isNull("service_info"))
            theme.setServiceInfo(object.getString("service_info"));
        
        return theme;
    }
    
    /**
     * Maps one episode. serie_id sets the season id here, but when the episode comes inside a
     * series, parseTvSeries then replaces it with the parent series' id; relate_content_type and
     * relate_content_id are read by this parser only.
     */
    private Episode parseEpisode(String base, JSONObject object) throws JSONException
    {
        Episode episode = new Episode();
        
        if (object.has("base_url") && !object.isNull("base_url"))
            base = object.getString("base_url");

        if (object.has("id") && !object.isNull("id"))
            episode.setId(object.getString("id"));
        if (object.has("serie_id") && !object.isNull("serie_id"))
            episode.setSeasonId(object.getString("serie_id"));
        // episode_no goes through getInt, so a numeric string such as "3" is accepted.
        if (object.has("episode_no") && !object.isNull("episode_no"))
            episode.setEpisodeNumber(object.getInt("episode_no"));
        
        if (object.has("name") && !object.isNull("name"))
            episode.setTitle(object.getString("name"));
        if (object.has("name_english") && !object.isNull("name_english"))
            episode.setEnglishTitle(object.getString("name_english"));
        if (object.has("product_id") && !object.isNull("product_id"))
            episode.setProductId(object.getString("product_id"));
        if (object.has("running_time") && !object.isNull("running_time"))
            episode.setRunningTime(object.getInt("running_time"));
        if (object.has("rating_star") && !object.isNull("rating_star"))
            episode.setRating((float) object.getDouble("rating_star"));
        if (object.has("rating_age") && !object.isNull("rating_age"))
            episode.setAgeRating(object.getInt("rating_age"));
        if (object.has("level") && !object.isNull("level"))
            episode.setLevel((float) object.getDouble("level"));
        if (object.has("intro") && !object.isNull("intro"))
            episode.setIntro(object.getString("intro"));
        if (object.has("price") && !object.isNull("price"))
            episode.setPrice(object.getInt("price"));
        if (object.has("country") && !object.isNull("country"))
            episode.setCountry(object.getString("country"));
        if (object.has("file_size") && !object.isNull("file_size"))
            episode.setFileSize(object.getLong("file_size"));
        if (object.has("free_count") && !object.isNull("free_count"))
            episode.setFreeCount(object.getInt("free_count"));
        if (object.has("dialogue_highlight") && !object.isNull("dialogue_highlight")) {
            String keyExpressionUrl = object.getString("dialogue_highlight");
            if (!Util.isEmpty(keyExpressionUrl)) {
                keyExpressionUrl = base + keyExpressionUrl;
                episode.setKeyExpressionUrl(keyExpressionUrl);
            }
        }
        if (object.has("director") && !object.isNull("director"))
            episode.setDirector(object.getString("director"));
        if (object.has("actors") && !object.isNull("actors"))
            episode.setActors(object.getString("actors"));
        if (object.has("is_temp_free") && !object.isNull("is_temp_free"))
            episode.setIsTempFree(object.getBoolean("is_temp_free"));
        if (object.has("relate_content_type") && !object.isNull("relate_content_type"))
            episode.setRelateContentType(object.getString("relate_content_type"));
        if (object.has("relate_content_id") && !object.isNull("relate_content_id"))
            episode.setRelateContentId(object.getString("relate_content_id"));
        
        if (object.has("grade_no") && !object.isNull("grade_no"))
            episode.setGradeNo(object.getString("grade_no"));
        if (object.has("create_year") && !object.isNull("create_year"))
            episode.setCreateYear(object.getString("create_year"));
        if (object.has("create_month") && !object.isNull("create_month"))
            episode.setCreateMonth(object.getString("create_month"));
        if (object.has("grade_subject") && !object.isNull("grade_subject"))
            episode.setGradeSubject(object.getString("grade_subject"));
        if (object.has("grade_suggestive") && !object.isNull("grade_suggestive"))
            episode.setGradeSuggestive(object.getString("grade_suggestive"));
        if (object.has("grade_violence") && !object.isNull("grade_violence"))
            episode.setGradeViolence(object.getString("grade_violence"));
        if (object.has("grade_horror") && !object.isNull("grade_horror"))
            episode.setGradeHorror(object.getString("grade_horror"));
        if (object.has("grade_drug") && !object.isNull("grade_drug"))
            episode.setGradeDrug(object.getString("grade_drug"));
        if (object.has("grade_line") && !object.isNull("grade_line"))
            episode.setGradeLine(object.getString("grade_line"));
        if (object.has("grade_copy") && !object.isNull("grade_copy"))
            episode.setGradeCopy(object.getString("grade_copy"));
        
        if (object.has("discount_price") && !object.isNull("discount_price"))
            episode.setDiscountPrice(object.getInt("discount_price"));
        if (object.has("english_grade_listening") && !object.isNull("english_grade_listening"))
            episode.setListeningLevel(object.getInt("english_grade_listening"));
        if (object.has("english_grade_vocabulary") && !object.isNull("english_grade_vocabulary"))
            episode.setVocabularyLevel(object.getInt("english_grade_vocabulary"));
        if (object.has("english_grade_grammar") && !object.isNull("english_grade_grammar"))
            episode.setGrammarLevel(object.getInt("english_grade_grammar"));
        
        List<String> genres = new ArrayList<>();
        if (object.has("genre_1") && !object.isNull("genre_1")) {
            String genre = object.getString("genre_1");
            if (!Util.isEmpty(genre))
                genres.add(genre);
        }
        if (object.has("genre_2") && !object.isNull("genre_2")) {
            String genre = object.getString("genre_2");
            if (!Util.isEmpty(genre))
                genres.add(genre);
        }
        episode.setGenres(genres);
        
        if (object.has("summary") && !object.isNull("summary"))
            episode.setSynopsis(object.getString("summary"));
        
        // key 0: poster image, key 1: wide image
        SparseArray<String> posterUrls = new SparseArray<>();
        // Same poster keys as the other parsers: 0 for the poster, 1 for the wide image;
        // parseTvSeries may later replace this whole map with the series' one.
        if (object.has("image_poster") && !object.isNull("image_poster")) {
            String posterUrl = object.getString("image_poster");
            if (!Util.isEmpty(posterUrl)) {
                posterUrl = base + posterUrl;
                posterUrls.put(0, posterUrl);
            }
        }
        if (object.has("image_wide") && !object.isNull("image_wide")) {
            String posterUrl = object.getString("image_wide");
            if (!Util.isEmpty(posterUrl)) {
                posterUrl = base + posterUrl;
                posterUrls.put(1, posterUrl);
            }
        }
        episode.setPosterUrls(posterUrls);
        
        if (object.has("content_movie") && !object.isNull("content_movie")) {
            String videoUrl = object.getString("content_movie");
            if (!Util.isEmpty(videoUrl)) {
                videoUrl = base + videoUrl;
                episode.setVideoUrl(videoUrl);
            }
        }
        
        if (object.has("content_caption") && !object.isNull("content_caption")) {
            String subtitleUrl = object.getString("content_caption");
            if (!Util.isEmpty(subtitleUrl)) {
                subtitleUrl = base + subtitleUrl;
                episode.setSubtitleUrl(subtitleUrl);
            }
        }
        
        if (object.has("preview_movie") && !object.isNull("preview_movie")) {
            String previewVideoUrl = object.getString("preview_movie");
            if (!Util.isEmpty(previewVideoUrl)) {
                previewVideoUrl = base + previewVideoUrl;
                episode.setPreviewVideoUrl(previewVideoUrl);
                episode.setHasPreview(true);
            }
        }
        
        if (object.has("preview_caption") && !object.isNull("preview_caption")) {
            String previewSubtitleUrl = object.getString("preview_caption");
            if (!Util.isEmpty(previewSubtitleUrl)) {
                previewSubtitleUrl = base + previewSubtitleUrl;
                episode.setPreviewSubtitleUrl(previewSubtitleUrl);
            }
        }
        
        if (object.has("service_info") && !object.isNull("service_info"))
            episode.setServiceInfo(object.getString("service_info"));
        
        // Never null; missing keys simply leave fields at Episode's defaults.
        return episode;
    }
    
    public void storeCookie()
    {
    }
    
    public void restoreCookie()
    {
    }
}
