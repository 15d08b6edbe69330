package com.garnodor.zendator.network;

import android.content.Context;

import com.garnodor.zendator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

/**
 * Posts a form to one of the service's management pages (app version, full banner) and hands back the answer's
 * text. The system property "cms.base", when set, takes the place of the scheme and host the caller names.
 */
@SuppressWarnings("deprecation")
public class NetworkManager {
	private static final int TIMEOUT = 10_000;

	private HttpClient mHttpClient;

	public void connect() {
		mHttpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(mHttpClient.getParams(), TIMEOUT);
	}

	public String postAndGetString(String url) throws IOException {
		return post(url, new ArrayList<NameValuePair>());
	}

	/**
	 * Posts this device's id and the region of the user's locale.
	 */
	public String postAndGetStringWithRegion(Context context, String url, String deviceId) throws IOException {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("device_id", deviceId));
		form.add(new BasicNameValuePair("region", context.getResources().getConfiguration().locale.getCountry()));
		return post(url, form);
	}

	private String post(String url, List<NameValuePair> form) throws IOException {
		String base = System.getProperty("cms.base");
		if (base != null) {
			url = base + url.substring(url.indexOf('/', url.indexOf("//") + 2));
		}
		HttpPost post = new HttpPost(url);
		post.addHeader("User-Agent", Util.getHttpUserAgent());
		post.setEntity(new UrlEncodedFormEntity(form, HTTP.UTF_8));
		HttpResponse response = mHttpClient.execute(post);
		int status = response.getStatusLine().getStatusCode();
		String text = Util.convertToString(response.getEntity().getContent());
		if (status != 200) {
			throw new IOException("HTTP " + status + ": " + text);
		}
		return text;
	}
}
