package com.garnodor.zendator.cms;

import android.util.Log;
import com.garnodor.zendator.cms.model.NewWork;
import com.garnodor.zendator.cms.model.NewWorkList;
import com.garnodor.zendator.util.Util;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each method fetches one page of NewWork items from the content API and returns null on any
 * transport, HTTP or JSON failure, never a partial list.
 */
public class CmsClient {
	
	private HttpClient mHttpClient;
	
	public NewWorkList getBBCList(int offset, int limit) {
		
		NewWorkList newWorkList = new NewWorkList();
		
		String url = "http://content.appservice.example/api/v.1.0/app/data/bbclist1";


		Log.d("dk", "bbc request:" + url);

		HttpGet request = new HttpGet(url);

		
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
		
		// Any exception from execute is only logged above, so a null response is the single signal
		// of transport failure.
		if (httpResponse == null) {
			return null;
		}
		
		
		
		if (httpResponse.getStatusLine() == null) {
			Log.e("kjw", "statusLine is null.");
			return null;
		}
		
		// Only HTTP 200 counts as success. Any other code, including other 2xx codes, returns null
		// after the response is passed to setErrorCodeAndMessage.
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
			// The stream is closed as soon as the body has been read. The finally block also
			// closes it when an exception skips this line.
			in.close();

			Log.d("dk", "bbc result:" + s);

			JSONObject j = new JSONObject(s);
			// These fields are optional: a missing key leaves the NewWorkList default in place. A
			// key that is present but not an int throws JSONException, and the call returns null.
			if (j.has("total_count")) {
				newWorkList.setTotalCount(j.getInt("total_count"));
			}
			if (j.has("offset")) {
				newWorkList.setOffset(j.getInt("offset"));
			}
			if (j.has("limit")) {
				newWorkList.setLimit(j.getInt("limit"));
			}
			
			// An absent base_url becomes an empty string, which is passed to every parseNewWork
			// call.
			String baseUrl = "";
			if (j.has("base_url")) {
				baseUrl = j.getString("base_url");
			}
			
			List<NewWork> list = new ArrayList<NewWork>();
			// The "contents" array is required: if it is missing, getJSONArray throws a
			// JSONException and the whole call returns null. An empty array gives an empty list.
			JSONArray jsonArray = j.getJSONArray("contents");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				
				NewWork newWork = parseNewWork(baseUrl, jsonObject);
				// Items that parseNewWork returns as null are dropped, so the list can be shorter
				// than the array and shorter than the requested limit.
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
	
	public NewWorkList getLevelList(int offset, int limit, String level) {
		
		NewWorkList newWorkList = new NewWorkList();
		
		String url = "https://content.appservice.example/api/v.1.0/app/data/levellist1";
		String offsetURL = "?offset=" +String.valueOf(offset);
		String limitURL = "&limit=" +String.valueOf(limit);
		// String.valueOf turns a null level into the text "null". The level is appended without
		// URL encoding.
		String levelURL = "&level=" +String.valueOf(level);
		
		// This gives, for example, offset 20, limit 10 and level "A" as
		// "?offset=20&limit=10&level=A".
		url 	= url  + offsetURL+ limitURL + levelURL;

		HttpGet request = new HttpGet(url);
		// The level and search requests send Referer and User-Agent headers.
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
			// Form-encoding turns spaces into '+', so "red fox" is sent as "red+fox". A null
			// searchText throws NullPointerException here, and this catch does not handle it.
			searchText1 = URLEncoder.encode(searchText, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		
		String url = "https://content.appservice.example/api/v.1.0/app/data/searchcontents2";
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
	
}
