package com.garnodor.zendator.cms;
import android.util.Log;

import com.garnodor.zendator.Settings;
import com.garnodor.zendator.cms.model.Purchase;
import com.garnodor.zendator.cms.model.TvSeries;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An API client for the CMS service.
 * All methods are synchronous operations.
 */
public class CmsClient {

    private static final String CMS_RESOURCE_URL = "https://cms.lingo-cinema.example/api/v.1.0";

    /**
     * This must be assigned before any method runs, because every request executes synchronously
     * on the caller's thread.
     */
    private HttpClient mHttpClient;
    private String mUserId;

    /**
     * Gets the purchase list of the current user.
     */
    public List<Purchase> getAllPurchaseList() {
        String resourceUrl = CMS_RESOURCE_URL + "/app/data/users/0/purchases";

        HttpGet get = null;
        HttpResponse response = null;
        InputStream content = null;

        try {
            // Every request carries the device id as a query parameter.
            resourceUrl += "?device_id=" + Settings.getInstance().getDeviceId();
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
                            // Clearing the reference stops the finally block from closing the
                            // stream a second time.
                            content = null;

                            // parse
                            JSONObject root = new JSONObject(strJson);
                            String strBaseUrl = "";
                            // A missing key and a JSON null both leave the default in place, so
                            // parsePurchase always receives a non-null base URL.
                            if (root.has("base_url") && !root.isNull("base_url")) {
                                strBaseUrl = root.getString("base_url");
                            }

                            List<Purchase> list = new ArrayList<Purchase>();

                            if (root.has("purchases")) {
                                JSONArray jarray = root.getJSONArray("purchases");
                                int len = jarray.length();
                                for (int i = 0; i < len; ++i) {
                                    Purchase purchase = parsePurchase(strBaseUrl, jarray.getJSONObject(i));
                                    if (purchase != null) {
                                        // Only the "series" category gets a second, blocking
                                        // request per purchase to fetch episodes, so a list with
                                        // many series costs one extra round trip each. Such a
                                        // purchase must carry a TvSeries, whose id drives the
                                        // lookup.
                                        if (purchase.getCategory().equals("series")) {
                                            TvSeries series = purchase.getTvSeries();
                                            series = getTvSeries(series.getId());
                                            if (series != null) {
                                                // Only the episodes are copied onto the TvSeries
                                                // parsed from the purchase list, so its other fields
                                                // come from the list. If the lookup fails, the
                                                // purchase is still added without episodes.
                                                purchase.getTvSeries().setEpisodes(series.getEpisodes());
                                            }
                                        }
                                        list.add(purchase);
                                    }
                                }
                            }

                            // An empty list means the call succeeded with no purchases, while null
                            // means it failed. A missing "purchases" key also yields an empty
                            // list.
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

        // Any non-200 status, missing status line or entity, I/O error or malformed JSON ends here
        // with null.
        return null;
    }

    public boolean updatePurchase(com.android.vending.billing.Purchase purchase, String strPrice) {
        // Bad arguments throw before any request is sent. Network and JSON failures return false
        // instead.
        if (purchase == null || Util.isEmpty(strPrice)) {
            throw new IllegalArgumentException("purchase is null or price is empty.");
        }

        // The user id must be set before this call, and a missing one throws instead of returning
        // false.
        if (Util.isEmpty(mUserId)) {
            throw new NullPointerException("user_id can't be empty while updating purchase.");
        }

        String url = CMS_RESOURCE_URL + "/app/data/users/0/purchases";

        try {
            url += "?device_id=" + Settings.getInstance().getDeviceId();

            JSONObject jobj = new JSONObject();
            jobj.put("order_id", purchase.getOrderId());
            jobj.put("product_id", purchase.getSku());
            jobj.put("product_type", purchase.getItemType());
            jobj.put("purchase_date", Util.convertUTCTimeString(purchase.getPurchaseTime()));
            jobj.put("purchase_token", purchase.getToken());
            jobj.put("price_string", strPrice);

            // The body is encoded as UTF-8 so non-ASCII price strings survive.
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
                // Only 201 Created counts as success, so a 200 reply returns false.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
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

    public boolean updateAttend() {
        try {
            String url = CMS_RESOURCE_URL + "/app/data/attend";
            url += "?device_id=" + Settings.getInstance().getDeviceId();
            HttpGet get = new HttpGet(url);
            get.addHeader("Content-Type", "application/json");
            get.addHeader("Referer", "lingo-cinema.example");
            get.addHeader("User-Agent", Util.getHttpUserAgent());

            HttpResponse response = mHttpClient.execute(get);
            if (response.getStatusLine() == null) {
                Log.e("cms", "statusLine is null.");
            } else {
                // True requires a 200 with a readable body. The body itself is ignored.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    if (response.getEntity() == null) {
                        Log.e("cms", "not contains a entity");
                    } else {
                        InputStream content = response.getEntity().getContent();
                        if (content == null) {
                            Log.e("cms", "inputstream is null");
                        } else {
                            // the response body is read and discarded
                            Util.convertToString(content);
                            content.close();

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

    public List<String> getAttend(String strYear, String strMonth) {
        String resourceUrl = CMS_RESOURCE_URL + "/app/data/attendlistmonthly";

        HttpGet get = null;
        HttpResponse response = null;
        InputStream content = null;

        try {
            resourceUrl += "?device_id=" + Settings.getInstance().getDeviceId();
            // Year and month are appended as given without URL encoding, so callers must pass
            // plain values.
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
                                // The server sends one comma-separated string, so "3,15,27"
                                // becomes ["3", "15", "27"]. Entries stay strings, and trailing
                                // empty entries are dropped by split.
                                String attendList[] = root.getString("attend_list").split(",");
                                for (int i = 0; i < attendList.length; ++i) {
                                    list.add(attendList[i]);
                                }

                                // If "attend_list" is absent or null, a 200 reply still falls
                                // through and returns null.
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

}
