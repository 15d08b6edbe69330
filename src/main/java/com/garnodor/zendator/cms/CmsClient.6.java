package com.garnodor.zendator.cms;
import android.util.Log;

import com.garnodor.zendator.Settings;
import com.garnodor.zendator.cms.model.BestVideo;
import com.garnodor.zendator.cms.model.Movie;
import com.garnodor.zendator.cms.model.MovieList;
import com.garnodor.zendator.cms.model.NewWork;
import com.garnodor.zendator.cms.model.NewWorkList;
import com.garnodor.zendator.util.Util;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * CMS http client
 */
public class CmsClient {
	private HttpClient mHttpClient;
	
	/**
	 * Returns movies followed by series, or null on a non-200 status, a missing body, or any
	 * network or JSON failure. If the "movies" or "series" array is absent, JSONException is
	 * thrown and the whole call yields null rather than a partial list.
	 */
	public List<BestVideo> getBestContentList() {
		List<BestVideo> results = null;
		InputStream inputStream = null;
		try {
			Settings setting = Settings.getInstance();
			String query = "?device_id=" + setting.getDeviceId();
			String url = "https://cms.studyclip.example/api/v.1.0/app/data/bests1" + query;
			HttpGet get = new HttpGet(url);
			get.addHeader("Referer", "studyclip.example");
			get.addHeader("User-Agent", Util.getHttpUserAgent());
			HttpResponse response = mHttpClient.execute(get);
			if (null == response.getStatusLine()) {
				Log.e("CmsClient", "statusLine is null.");
				return null;
			}
			
			int resCode = response.getStatusLine().getStatusCode();
			// Only exactly 200 is accepted. Any other code, including other 2xx codes, is passed
			// to setErrorCodeAndMessage and the call returns null.
			if (200 != resCode) { 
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
			// The stream is closed as soon as the body is read. The finally block covers the
			// exceptions that skip this line.
			inputStream.close();
			JSONObject jsonObj = new JSONObject(responseBody);
			String baseUrl = "";
			// A base_url that is present but JSON null also leaves the prefix empty.
			if (jsonObj.has("base_url") && !jsonObj.isNull("base_url"))
				baseUrl = jsonObj.getString("base_url");
			
			List<BestVideo> movies = new ArrayList<BestVideo>();
			JSONArray movieJsonArray = jsonObj.getJSONArray("movies");
			for (int i = 0; i < movieJsonArray.length(); i++) {
				// 0 is passed for entries from "movies" and 1 for entries from "series". Entries
				// the parser returns null for are dropped.
				BestVideo movie = parseBestContent(0, baseUrl, movieJsonArray.getJSONObject(i));
				if (null != movie)
					movies.add(movie);
			}
			
			List<BestVideo> series = new ArrayList<BestVideo>();
			JSONArray serisJsonArray = jsonObj.getJSONArray("series");
			for (int j = 0; j < serisJsonArray.length(); j++) {
				BestVideo bestVideo = parseBestContent(1, baseUrl, serisJsonArray.getJSONObject(j));
				if (null != bestVideo)
					series.add(bestVideo);
			}

			// Order matters to callers: all movies come first, then all series.
			List<BestVideo> tempList = new ArrayList<BestVideo>();
			tempList.addAll(movies);
			tempList.addAll(series);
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
	 * Requests one page of contents; offset and limit are sent unchanged. Although results is
	 * allocated up front, every failure path returns null, so callers never see a half-filled
	 * list.
	 */
	public MovieList getMovieList(int offset, int limit) {
		MovieList results  = new MovieList();
		InputStream inputStream = null;
		try {
			Settings setting = Settings.getInstance();
			String query = "?device_id=" + setting.getDeviceId();
			String paramOffset = "&offset=" + offset;
			String paramLimit = "&limit=" + limit;
			String url = "https://cms.studyclip.example/api/v.1.0/app/data/contents2" + query + paramOffset + paramLimit;
			HttpGet get = new HttpGet(url);
			get.addHeader("Referer", "studyclip.example");
			get.addHeader("User-Agent", Util.getHttpUserAgent());
			HttpResponse response = mHttpClient.execute(get);
			if (null == response.getStatusLine()) {
				Log.e("CmsClient", "statusLine is null.");
				return null;
			}
			
			int resCode = response.getStatusLine().getStatusCode();
			if (200 != resCode) { 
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
			// Paging fields missing from the response are left unset on the MovieList. A present
			// but non-integer value throws JSONException, and the call returns null.
			if (jsonObj.has("total_count"))
				results.setTotalCount(jsonObj.getInt("total_count"));

			if (jsonObj.has("offset"))
				results.setOffset(jsonObj.getInt("offset"));
			
			if (jsonObj.has("limit"))
				results.setLimit(jsonObj.getInt("limit"));
			
			String baseUrl = "";
			// Only presence is checked here, unlike getBestContentList.
			if (jsonObj.has("base_url"))
				baseUrl = jsonObj.getString("base_url");
			
			List<Movie> movies = new ArrayList<Movie>();
			// "contents" is required. Without it the page is discarded and null is returned.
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
	 * Follows the same flow and null-on-failure rule as getMovieList, but against the newlist1
	 * endpoint and producing NewWork entries.
	 */
	public NewWorkList getNewWorkList(int offset, int limit) {
		NewWorkList results  = new NewWorkList();
		InputStream inputStream = null;
		try {
			Settings setting = Settings.getInstance();
			String query = "?device_id=" + setting.getDeviceId();
			String paramOffset = "&offset=" + offset;
			String paramLimit = "&limit=" + limit;
			String url = "https://cms.studyclip.example/api/v.1.0/app/data/newlist1" + query + paramOffset + paramLimit;
			HttpGet get = new HttpGet(url);
			get.addHeader("Referer", "studyclip.example");
			get.addHeader("User-Agent", Util.getHttpUserAgent());
			HttpResponse response = mHttpClient.execute(get);
			if (null == response.getStatusLine()) {
				Log.e("CmsClient", "statusLine is null.");
				return null;
			}
			
			int resCode = response.getStatusLine().getStatusCode();
			if (200 != resCode) { 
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
				// Entries the parser returns null for are skipped, so the list may be shorter than
				// the returned array.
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
}
