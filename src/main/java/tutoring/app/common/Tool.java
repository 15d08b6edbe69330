/*
 * Static helpers shared by the web-view screens: the common query suffix, posts and image uploads
 * against the API base from TheApp, a flat string map built from a JSON reply, app and device
 * facts as JSON, and a two-step runtime permission flow. checkAndObtainingPermission stores the
 * pending callback on the CustomWebViewActivity, and that activity is expected to forward its
 * permission result to onRequestPermissionsResult. Everything reads TheApp.instance, so it works
 * only after the application's onCreate.
 */
package tutoring.app.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tutoring.app.webview.CustomWebViewActivity;
import tutoring.framework.android.tools.HttpTool;

/**
 * The app's helpers for the web API, permissions, vibration and device facts.
 */
public class Tool {
    /**
     * onRequestPermissionsResult uses this code to ignore results from other permission requests.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 100;

    /**
     * The values are milliseconds: no delay, 1000 on, 1000 off; vibrate(pattern, 0) repeats from
     * index 0, giving one second on and one second off until cancelled.
     */
    private static final long[] VIBRATE_PATTERN = {0, 1000, 1000};

    /**
     * Receives the reply of an upload as a row of fields.
     */
    public interface CallBackWithMap {
        void run(Map<String, String> row);
    }

    /**
     * The query with the parameters every page and API call takes: the user's key, the language and the time.
     */
    public static String addCommonParams(String query) {
        // A null query starts empty, so the result then begins with "&". For example, "op_idx=7"
        // with the key "a b" gives "op_idx=7&key=a%20b&lang=..&time=..". A guest has a null key,
        // so no key is added, and the millisecond time makes each call's query differ.
        StringBuilder params = new StringBuilder(query == null ? "" : query);
        String key = Session.getKey();
        if (key != null) params.append("&key=").append(Uri.encode(key));
        params.append("&lang=").append(TheApp.instance.lang);
        params.append("&time=").append(System.currentTimeMillis());
        return params.toString();
    }

    private static Vibrator getVibrator() {
        return (Vibrator) TheApp.instance.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Vibrates on and off until stopVibrate.
     */
    public static void startVibrate() {
        getVibrator().vibrate(VIBRATE_PATTERN, 0);
    }

    public static void stopVibrate() {
        getVibrator().cancel();
    }

    public static HttpTool.PostHttpAsyncTask postHttp(String apiName, String params, HttpTool.Block block) {
        return HttpTool.postHttp(TheApp.instance.apiUrl + apiName, params, block);
    }

    public static void uploadImage(String apiName, String params, Bitmap bitmap, HttpTool.Block block) {
        HttpTool.uploadImage(TheApp.instance.apiUrl + apiName, params, bitmap, block);
    }

    /**
     * Uploads the image; a reply that is a JSON object reaches the callback as its fields.
     */
    public static void uploadImage(String apiName, String params, Bitmap bitmap, final CallBackWithMap callBack) {
        uploadImage(apiName, params, bitmap, new HttpTool.Block() {
            @Override
            public void run(String result) {
                // Replies that are null, not JSON, or not an object are dropped, and the callback
                // does not run for them.
                Map<String, String> row = toRow(result);
                if (row != null) callBack.run(row);
            }
        });
    }

    static Map<String, String> toRow(String json) {
        if (json == null) return null;
        JsonElement element;
        try {
            element = JsonParser.parseString(json);
        } catch (JsonParseException e) {
            return null;
        }
        if (!element.isJsonObject()) return null;
        Map<String, String> row = new HashMap<>();
        for (Map.Entry<String, JsonElement> field : element.getAsJsonObject().entrySet()) {
            JsonElement value = field.getValue();
            // A JSON null stays null and strings and numbers become their text (5 gives "5", "x"
            // gives x without quotes); nested arrays and objects are kept as their JSON text.
            row.put(field.getKey(), value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return row;
    }

    public static String getAppVersionName() {
        try {
            return TheApp.instance.getPackageManager().getPackageInfo(TheApp.instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string when the package cannot be found, so getMetaInfoJson gets a
            // value instead of an exception.
            return "";
        }
    }

    /**
     * The facts about the app and the device that a page asks for, as JSON.
     */
    public static String getMetaInfoJson() {
        JsonObject info = new JsonObject();
        info.addProperty("os", Consts.OS_ANDROID);
        info.addProperty("os_ver", Build.VERSION.RELEASE);
        info.addProperty("app_ver", getAppVersionName());
        info.addProperty("dev_model", Build.MODEL);
        info.addProperty("dev_ad_id", Session.getDeviceId());
        info.addProperty("lang", TheApp.instance.lang);
        return info.toString();
    }

    public static boolean isWifi() {
        ConnectivityManager manager = (ConnectivityManager) TheApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Returns false when there is no active network, when the network is not yet connected, or
        // when it is mobile or any other type that is not Wi-Fi.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Runs onGranted at once when every permission is held; otherwise asks for the missing ones and keeps onGranted
     * for onRequestPermissionsResult.
     */
    public static void checkAndObtainingPermission(String[] permissions, Runnable onGranted, CustomWebViewActivity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Only permissions not yet granted are requested; with the camera granted and storage
            // missing, only storage is asked for.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (onGranted != null) onGranted.run();
            return;
        }
        // Each activity keeps one pending callback, so a second request made before the answer
        // replaces the first.
        activity.callbackProcAfterGrantedPermission = onGranted;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
    }

    /**
     * Runs the kept callback when every asked permission was granted.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, CustomWebViewActivity activity) {
        if (requestCode != REQUEST_CODE_PERMISSIONS) return;
        Runnable onGranted = activity.callbackProcAfterGrantedPermission;
        // The callback is cleared before the check, so it runs at most once and a denied request
        // does not leave it waiting for a later result.
        activity.callbackProcAfterGrantedPermission = null;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return;
        }
        // An empty grantResults means Android cancelled the request, so the callback does not run
        // even though the loop found no denial.
        if (onGranted != null && grantResults.length > 0) onGranted.run();
    }
}
