package com.garnodor.zendator.cms;
import android.os.Build;
import android.util.Log;

import com.garnodor.zendator.Settings;
import com.garnodor.zendator.Storages;
import com.garnodor.zendator.cms.model.Device;
import com.garnodor.zendator.cms.model.Episode;
import com.garnodor.zendator.cms.model.Movie;
import com.garnodor.zendator.cms.model.Purchase;
import com.garnodor.zendator.cms.model.TvSeries;
import com.garnodor.zendator.util.Util;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmsClient {
	
	/**
	 * Guards the clear-and-refill of both purchase lists in fetchAllPurchaseList and
	 * loadPurchaseListFromLocal.
	 */
	private Object mPurchaseSyncObj = new Object();
	
	private HttpClient mHttpClient;
	
	private boolean mIsLogin;
	private String mUserId;
	
	private List<Device> mRegisteredDeviceList;
	private List<Purchase> mContentPurchaseList;
	private List<Purchase> mTvSeriesPurchaseList;

	public boolean logout() {

		try {
			
			String query = "?device_id=" + Settings.getInstance().getDeviceId();
			String uri = "https://cms.contentservice.example/api/v.1.0/app/auth/logout" + query;
			HttpGet get = new HttpGet(uri);
			get.addHeader("Referer", "contentservice.example");
			get.addHeader("User-Agent", Util.getHttpUserAgent());
			
			HttpResponse response = mHttpClient.execute(get);

			// Without a status line the result is treated as a failed logout.
			if(response.getStatusLine() == null) {
				Log.e("CmsClient", "statusLine is null.");
				return false;
			}		

			if(response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				Log.e("CmsClient", "failed response of logout, statusCode: " + response.getStatusLine().getStatusCode());
				
				setErrorCodeAndMessage(response);
				return false;
			}
			
			// Local state is reset only after an HTTP 200. On any failure the client still counts
			// as logged in and false is returned.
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
	 * Same local reset as logout, but no request is sent, so it works when the server call is
	 * skipped or fails.
	 */
	public void logoutForce() {
		
		mRegisteredDeviceList.clear();

		mIsLogin = false;
		mUserId = null;
		
		// when logout, init httpclient
		initHttpClient();
	}

	/**
	 * Unlike updateDevices, this never touches mRegisteredDeviceList. It returns null on any
	 * failure and an empty list when "devices" is absent or null.
	 */
	public List<Device> getDevices() {

		try {
			
			String query = "?device_id=" + Settings.getInstance().getDeviceId();
			String uri = "https://cms.contentservice.example/api/v.1.0/app/data/users/0/devices" + query;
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
			
			String content = Util.convertToString(instream);
			instream.close();

			List<Device> devices = new ArrayList<Device>();
			
			JSONObject rootJson = new JSONObject(content);
			// A missing or null "devices" yields an empty list, not null. Entries parseDevice
			// rejects are skipped.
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

	public List<Device> updateDevices(String regFcmToken, String unregFcmToken1, String unregFcmToken2) {
		
		// With no token to register or unregister, no request is sent. Callers get the same null
		// as on failure.
		if( Util.isEmpty(regFcmToken) == true 
				&& Util.isEmpty(unregFcmToken1) == true
				&& Util.isEmpty(unregFcmToken2) == true )
			return null;

		InputStream in = null;
		
		try {
			
			String query = "?device_id=" + Settings.getInstance().getDeviceId();
			String uri = "https://cms.contentservice.example/api/v.1.0/app/data/users/0/devices" + query;

			String deviceModel = Build.MODEL;
			// An empty model becomes "Unknown"; otherwise "[google]" is appended, e.g. "Pixel 7"
			// becomes "Pixel 7[google]".
			if(Util.isEmpty(deviceModel))
				deviceModel = "Unknown";
			else 
				deviceModel += "[google]";
			
			JSONObject jsonBody = new JSONObject();
			jsonBody.put("device_type", deviceModel);
			
			if( Util.isEmpty(regFcmToken) == false )
				jsonBody.put("reg", regFcmToken);
			
			if( Util.isEmpty(unregFcmToken1) == false )
				jsonBody.put("unreg1", unregFcmToken1);
			
			if( Util.isEmpty(unregFcmToken2) == false )
				jsonBody.put("unreg2", unregFcmToken2);
			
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
				
				// The registered list is replaced only when the response has a non-null "devices".
				// Otherwise an empty list is returned and the stored list is left unchanged.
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

	/**
	 * A null id is never purchased. Both lists are searched.
	 */
	public boolean isProductPurchased(String productId) {
		
		if( productId == null )
			return false;
		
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
	 * An episode counts as purchased by its own product id, by its id matching a purchased video,
	 * or by its season id matching a purchased series. Every purchase in these lists must have a
	 * non-null getVideo() or getTvSeries().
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
		
		id = episode.getSeasonId();
		if( id != null ) {
			for(Purchase p : mTvSeriesPurchaseList) {
				if(id.equals(p.getTvSeries().getId()))
					return true;
			}
		}
		
		return false;
	}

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
	
	public long getProductPurchasedDate(String productId) {
		return getProductPurchasedDate(productId, null);
	}
	
	/**
	 * Returns -1 when nothing matches or both ids are null. The first match wins, with content
	 * purchases searched before series purchases. Inside a series, a match on an episode's product
	 * id or id also returns the series' purchase date.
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
		// -1 means not found, so a stored date of 0 still counts as found.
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
		
	public void fetchAllPurchaseList() {

		List<Purchase> purchaseList = getAllPurchaseList();
		if( purchaseList == null )
			return;
			
		// split purchases into series and content lists
		synchronized (mPurchaseSyncObj) {
			mTvSeriesPurchaseList.clear();
			mContentPurchaseList.clear();
			for(Purchase p : purchaseList) {
				// Purchases without a category are dropped. Any category other than "series"
				// counts as content.
				if(p.getCategory() == null)
					continue;
				
				if( p.getCategory().equals("series") ) {
					mTvSeriesPurchaseList.add(p);
				} else {
					mContentPurchaseList.add(p);
				}
			}
		}
		
		// Written after the lock is released. It is reached only when getAllPurchaseList returned
		// a list.
		saveLocalPurchaseListToLocal();
	}
	
	public void loadPurchaseListFromLocal() {
		
		// Anonymous users never load or save a purchase file.
		if( Storages.isAnonymous() == true )
			return;

		try {

			if( Storages.isAnonymous() == true )
				return;

			String jsonBody = null;
			{
				File file = new File(Storages.getPurchaseInfoFilePath());
				if( file.exists() == false )
					return;
				
				InputStream in = new FileInputStream(file);
				jsonBody = Util.convertToString(in);
				in.close();
			}

			// An empty file leaves the current lists untouched.
			if( Util.isEmpty(jsonBody) == true )
				return;

			// Defaults to "" for every parsed entry. saveLocalPurchaseListToLocal never writes
			// "base_url", so files it wrote always load with "".
			String baseUrl = "";
			JSONObject jsonObject = new JSONObject(jsonBody);
			if( jsonObject.has("base_url") == true && jsonObject.isNull("base_url") == false ) {
				baseUrl = jsonObject.getString("base_url");
			}
			
			List<Purchase> purchaseList = new ArrayList<Purchase>();
			
			// With no "purchases" key the list stays empty, so the refill below clears both
			// in-memory lists.
			if( jsonObject.has("purchases") == true ) {
				JSONArray jsonList = jsonObject.getJSONArray("purchases");
				for( int i=0 ; i<jsonList.length(); i++ ) {
					Purchase purchse = parsePurchase(baseUrl, jsonList.getJSONObject(i));
					if( purchse == null )
						continue;

					purchaseList.add(purchse);
				}
			}
				
			synchronized (mPurchaseSyncObj) {
				// Once logged in, the in-memory lists are kept and the file contents are dropped.
				// The check sits under the same lock as the refill so it is ordered against
				// fetchAllPurchaseList.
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
	
	public void saveLocalPurchaseListToLocal() {

		if( Storages.isAnonymous() == true )
			return;
		
		List<Purchase> purchaseList = new ArrayList<Purchase>();
		purchaseList.addAll(mContentPurchaseList);
		purchaseList.addAll(mTvSeriesPurchaseList);

		JSONArray purchaseListArray = new JSONArray();
		for(Purchase purchase : purchaseList) {
			try {
				// An entry that fails to serialize is left out of the file instead of aborting the
				// save.
				purchaseListArray.put(purchase.toJSONObject());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		try {
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("purchases", purchaseListArray);
			
			String jsonBody = jsonObject.toString();

			File file = new File(Storages.getPurchaseInfoFilePath());
			
			// Parent directories must exist before FileOutputStream can create the file. The
			// mkdirs result is not checked.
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
}
