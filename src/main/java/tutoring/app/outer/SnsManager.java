package tutoring.app.outer;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

import tutoring.app.webview.CustomWebViewActivity;

/**
 * Sign-in (log in, or join when the account is new) through a social network's SDK. The SDK's answer comes back
 * through the activity's onActivityResult; the page then gets C.NativeTool.loginBySnsCallbackFromNative(result) with
 * {"sns":..,"result":1,"id":..,"token":..,"email":..} on success or {"sns":..,"result":0} otherwise.
 */
public abstract class SnsManager {
    protected final CustomWebViewActivity activity;

    protected SnsManager(CustomWebViewActivity activity) {
        this.activity = activity;
    }

    /**
     * The network's name, as the page knows it.
     */
    protected abstract String getSnsType();

    /**
     * Starts the SDK's sign-in screen.
     */
    protected abstract void startLogin();

    /**
     * The signed-in account from the SDK's answer: id, token and email, or null when signing in failed.
     */
    protected abstract String[] readAccount(int requestCode, int resultCode, Intent data);

    public void loginOrJoin() {
        activity.snsManager = this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startLogin();
            }
        });
    }

    /**
     * Hands the answer to the page; later results go to the activity's other branches again.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activity.snsManager == this) activity.snsManager = null;
        String[] account = resultCode == Activity.RESULT_OK ? readAccount(requestCode, resultCode, data) : null;
        JSONObject result = new JSONObject();
        try {
            result.put("sns", getSnsType());
            result.put("result", account != null ? 1 : 0);
            if (account != null) {
                result.put("id", account[0]);
                result.put("token", account[1]);
                result.put("email", account[2]);
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        activity.callJavascriptInWebView("C.NativeTool.loginBySnsCallbackFromNative(" + result + ")");
    }
}
