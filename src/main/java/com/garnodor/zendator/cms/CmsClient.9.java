package com.garnodor.zendator.cms;
import android.util.Log;

import com.garnodor.zendator.Settings;
import com.garnodor.zendator.cms.model.Episode;
import com.garnodor.zendator.cms.model.Movie;
import com.garnodor.zendator.cms.model.Purchase;
import com.garnodor.zendator.cms.model.TvSeries;
import com.garnodor.zendator.cms.model.Video;
import com.garnodor.zendator.util.Util;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches content and series records over HTTP and parses the JSON body. Each public fetch returns
 * null on any failure instead of throwing.
 */
public class CmsClient {

	private HttpClient mHttpClient;
	
	
	/**
	 * Returns null when the status line, entity or stream is missing, on a non-200 status, or on
	 * an I/O or JSON error.
	 */
	public Episode getEpisodeWithDeviceId(String episodeId, String deviceId) {
		HttpResponse response = null;
		InputStream inputStream = null;
		try {
			// The query must start with '?' for device_id and then use '&' for verbose. For
			// example, episodeId "123" and deviceId "abc" give
			// ".../contents/123?device_id=abc&verbose=true". The ids are appended unencoded.
			String urlString = "https://cms.vendor.example/api/v.1.0/app/data/contents/" + episodeId;
			String subPath = "?device_id=" + deviceId;
			urlString += subPath;
			String verbose = "&verbose=true";
			urlString += verbose;
					
			HttpGet request = new HttpGet(urlString);
			request.addHeader("Referer", "vendor.example");
			request.addHeader(HTTP.USER_AGENT, Util.getHttpUserAgentWithDeviceId(deviceId));
			
			response = mHttpClient.execute(request);
			// This check must stay ahead of getStatusCode(), which would otherwise throw on a null
			// status line.
			if (response.getStatusLine() == null) {
				Log.e("CmsClient", "statusLine is null.");
				return null;
			}
			
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e("CmsClient", "failed response of getEpisode, statusCode: " + response.getStatusLine().getStatusCode());
				// On a non-200 status the response is passed to setErrorCodeAndMessage before null
				// is returned.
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
			
			// The stream is closed as soon as it has been read. Setting it to null means the
			// finally block hands null to Util.close rather than the already-closed stream.
			inputStream.close();
			inputStream = null;
			
			JSONObject jsonObject = new JSONObject(jsonString);
			Episode episode = parseEpisode("", jsonObject);
			
			return episode;
			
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
	 * Uses the device id held in Settings.
	 */
	public TvSeries getTvSeries(String seriesId) {
		return getTvSeriesWithDeviceId(seriesId, Settings.getInstance().getDeviceId());
	}
	
	/**
	 * Follows the same request, null-return and stream-closing rules as getEpisodeWithDeviceId,
	 * but calls the series endpoint.
	 */
	public TvSeries getTvSeriesWithDeviceId(String seriesId, String deviceId) {
		HttpResponse response = null;
		InputStream inputStream = null;
		try {
			String urlString = "https://cms.vendor.example/api/v.1.0/app/data/series/" + seriesId;
			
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

			TvSeries tvSeries = parseTvSeries("", jsonObject);
			
			return tvSeries;
			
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
	 * This takes the device id from Settings and uses Util.getHttpUserAgent() without a device id,
	 * unlike the WithDeviceId methods.
	 */
	public Video getVideo(String videoId) {
		HttpResponse response = null;
		InputStream inputStream = null;
		try {
			String urlString = "https://cms.vendor.example/api/v.1.0/app/data/contents/" + videoId;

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
			
			Video video = parseVideo("", jsonObject);
			
			return video;
			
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
	 * Each key is copied only when it is present and not JSON null, so absent fields keep the
	 * Purchase defaults.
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
				purchase.setPurchaseDate(Util.convertUTCTimeMillisFromDateFormat(jsonObject.getString("purchase_date")));
			}

			if (jsonObject.has("category") && !jsonObject.isNull("category")) {
				purchase.setCategory(jsonObject.getString("category"));
			}

			// With no category, only the scalar fields are filled. An unrecognised category also
			// leaves both the video and the series unset.
			if (purchase.getCategory() == null) {
				return purchase;
			}
			
			// The "series" category reads only "serie". "movie" reads only "content". "episode"
			// reads both.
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
				
				if (jsonObject.has("serie") && !jsonObject.isNull("serie")) {
					TvSeries tvSeries = parseTvSeries(episodeId, jsonObject.getJSONObject("serie"));
					
					if (tvSeries != null) {
						purchase.setTvSeries(tvSeries);
					}
				}
			}
			
		} catch (JSONException e) {
			// JSON errors are passed on to the caller unchecked
			throw rethrow$(e);
		}
		
		return purchase;
	}
	
}
