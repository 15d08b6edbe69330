package com.garnodor.zendator.cms;
import android.util.Log;

import com.garnodor.zendator.Settings;
import com.garnodor.zendator.cms.model.Episode;
import com.garnodor.zendator.cms.model.Movie;
import com.garnodor.zendator.cms.model.Theme;
import com.garnodor.zendator.cms.model.ThemeList;
import com.garnodor.zendator.cms.model.TvSeries;
import com.garnodor.zendator.cms.model.TvSeriesList;
import com.garnodor.zendator.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request method returns null on any network, HTTP or parse failure and does not throw, so
 * callers must check for null.
 */
public class CmsClient {
    private HttpClient mHttpClient;

    /**
     * Loads one page of theme contents for themeId. The returned list holds only the items that
     * parseTheme accepted.
     */
    public ThemeList getThemeContentList(String themeId) {
        ThemeList list = new ThemeList();
        InputStream inputStream = null;
        HttpResponse response;
        String strJson = null;

        try {
            // Make GET Request and Execute
            StringBuffer url = new StringBuffer();
            url.append("https://cms.videolearn.example/api/v.1.0/app/data/themecontentlist1")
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

        // The status line is checked before its code is read. The status-code check below
        // dereferences it twice.
        if (response.getStatusLine() == null) {
            Log.e("kjw", "statusLine is null.");
            return null;
        }

        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            Log.e("kjw", "failed response of getMovieList, statusCode: " + response.getStatusLine().getStatusCode());
            // Non-200 responses are passed to setErrorCodeAndMessage before returning null, so the
            // caller can read the reason afterwards.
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

            // The whole body is read into memory before parsing.
            strJson = Util.convertToString(inputStream);

            // Close Stream
            inputStream.close();

            JSONObject jsonRootObject = new JSONObject(strJson);

            // total_count, offset and limit are optional; when absent the list keeps its own
            // defaults. A present but non-numeric value throws JSONException and the call returns
            // null.
            if (jsonRootObject.has("total_count"))
                list.setTotalCount(jsonRootObject.getInt("total_count"));

            if (jsonRootObject.has("offset"))
                list.setOffset(jsonRootObject.getInt("offset"));

            if (jsonRootObject.has("limit"))
                list.setLimit(jsonRootObject.getInt("limit"));

            // When base_url is absent, an empty base is passed to every item parser.
            String baseUrl = "";

            if (jsonRootObject.has("base_url"))
                baseUrl = jsonRootObject.getString("base_url");

            List<Theme> themeList = new ArrayList<Theme>();

            // contents is required. If it is missing, getJSONArray throws and the whole call
            // returns null rather than an empty list.
            JSONArray jsonArray = jsonRootObject.getJSONArray("contents");
            Theme theme;

            for (int i = 0; i < jsonArray.length(); i++) {
                theme = parseTheme(baseUrl, jsonArray.getJSONObject(i));

                // Items the parser rejects are dropped. The list size can be smaller than the
                // array length and smaller than limit.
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
            // This runs on every exit path, including the early null return and exceptions thrown
            // before the explicit close above.
            Util.close(inputStream);
        }

        return list;
    }

    /**
     * offset and limit are sent to the server unchanged. The stored device id is always added to
     * the query.
     */
    public TvSeriesList getTvSeriesList(int offset, int limit) {
        TvSeriesList list = new TvSeriesList();
        InputStream inputStream = null;
        HttpResponse response;
        String strJson = null;

        try {
            // Make GET Request and Execute
            StringBuffer url = new StringBuffer();
            url.append("https://cms.videolearn.example/api/v.1.0/app/data/series3")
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

            // series is required in the same way as contents in getThemeContentList.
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

    /**
     * Uses the device id stored in Settings at call time.
     */
    public Movie getMovie(String movieId) {
        return getMovieWithDeviceId(movieId, Settings.getInstance().getDeviceId());
    }

    /**
     * The given deviceId is used in both the query and the User-Agent. Callers can fetch on behalf
     * of a device other than the stored one.
     */
    public Movie getMovieWithDeviceId(String movieId, String deviceId) {
        InputStream inputStream = null;
        HttpResponse response = null;
        String strJson = null;

        try {
            // Make GET Request and Execute
            StringBuffer url = new StringBuffer();
            // verbose=true is always requested for a single item.
            url.append("https://cms.videolearn.example/api/v.1.0/app/data/contents/" + movieId)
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

            // This response is never read for a base_url, so parseMovie always receives an empty
            // base here.
            String baseUrl = "";

            // Returning inside the try still runs the finally, so the stream is closed on success
            // too.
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

        // Reached only after one of the catches above, since the try block either returns or
        // throws.
        return null;
    }

    public Episode getEpisode(String episodeId) {
        return getEpisodeWithDeviceId(episodeId, Settings.getInstance().getDeviceId());
    }
}
