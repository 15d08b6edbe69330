package com.garnodor.zendator.cms;
import android.util.Log;

import com.garnodor.zendator.Settings;
import com.garnodor.zendator.cms.model.FAQ;
import com.garnodor.zendator.cms.model.PromoBanner;
import com.garnodor.zendator.util.Util;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every call blocks on mHttpClient and signals failure only by returning null or false. Checked
 * network, protocol and JSON errors are caught and logged rather than thrown.
 */
public class CmsClient {
	
	private HttpClient mHttpClient;
	
	/**
	 * Returns null on any failure. It returns an empty list when the response parses but "faqs" is
	 * missing or null, so callers can tell "no FAQs" apart from "request failed".
	 */
	public List<FAQ> getFAQs() {
		
		String urlString = "https://content.lessons.example/api/v.1.0/app/data/faqs" + "?device_id=" + Settings.getInstance().getDeviceId();
		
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
				// Closing and nulling the stream here means the finally block only has a stream to
				// close when reading failed before this point.
				inputStream.close();
				inputStream = null;
				
				List<FAQ> faqList = new ArrayList<FAQ>();
				
				JSONObject responseJsonObj = new JSONObject(responseStr);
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
		
		// Reached after a caught exception or when the entity yields no content stream.
		return null;
		
	}
	
	/**
	 * Every field is optional, and a missing or null key leaves that setter uncalled. A value of
	 * the wrong type, such as a non-numeric "category_faq", raises JSONException instead.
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
			throw rethrow$(e);
		}
	}
	
	/**
	 * Sends the question as {"question": ...}. Only 201 Created counts as success, so a 200 reply
	 * is treated as a failure. The response body is never read.
	 */
	public boolean inquireEmail(String question) {
		
		String urlString = "https://content.lessons.example/api/v.1.0/app/data/inquerie" + "?device_id=" + Settings.getInstance().getDeviceId();
		
		try {
			
			JSONObject requestJsonObject = new JSONObject();
			requestJsonObject.put("question", question);
			
			// The body is encoded as UTF-8, which is the source of UnsupportedEncodingException.
			// The Content-Type header below names no charset.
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
	 * The result holds at most two pairs, "promo" then "guide", and each appears only when its key
	 * is present and non-null. Callers should look pairs up by name, not by position.
	 */
	public List<NameValuePair> getYoutubeLinks() {
		
		String urlString = "https://content.lessons.example/youtubelinks.json" + "?device_id=" + Settings.getInstance().getDeviceId();
		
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
	 * Returns null on any failure, and a response without a usable "banners" array counts as one.
	 */
	public List<PromoBanner> getPromoBannerList() {
		
		String urlString = "https://content.lessons.example/api/v.1.0/app/data/banners1" + "?device_id=" + Settings.getInstance().getDeviceId();
		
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
				
				// Stays empty when "base_url" is absent or null, and every banner is parsed
				// against whatever value results.
				String baseUrl = "";
				if (responseJsonObj.has("base_url") && !responseJsonObj.isNull("base_url")) {
					baseUrl = responseJsonObj.getString("base_url");
				}
				
				List<PromoBanner> promoBannerList = new ArrayList<PromoBanner>();
				
				// Unlike "faqs", "banners" is mandatory. getJSONArray throws JSONException when it
				// is missing or null, and the whole call then returns null.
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
	
}
