package tutoring.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import tutoring.app.common.CameraCropTool;
import tutoring.app.common.Consts;
import tutoring.app.common.TheApp;
import tutoring.app.common.Tool;
import tutoring.app.webview.CustomWebViewActivity;
import tutoring.app.webview.JavascriptInterfaceImpl;
import tutoring.framework.tools.TypeTool;

/**
 * A chat room page (web/chat.html). Its page can send a photo: sendImgMsgFromWebView(params) picks one, and the
 * upload's reply comes back through CustomWebViewActivity.onActivityResult.
 */
public class ChatActivity extends CustomWebViewActivity {
    /**
     * The form parameters of the photo message being sent (set by the page).
     */
    public static String sendImgMsgParams;

    /**
     * Opens a chat room from its page URL, or with the tutor of the given id.
     */
    public static void open(Context context, String urlOrTutorId) {
        String url = urlOrTutorId.startsWith("http") ? urlOrTutorId
                : TheApp.instance.serverUrl + "web/chat.html?" + Tool.addCommonParams("op_idx=" + urlOrTutorId);
        Intent intent = new Intent(context, ChatActivity.class).putExtra("url", url);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void configure() {
        javascriptInterfaceImpl = new JavascriptInterfaceImpl(this) {
            @JavascriptInterface
            public void sendImgMsgFromWebView(final String params) {
                sendImgMsgParams = params;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Tool.checkAndObtainingPermission(PERMISSIONS_FOR_PHOTO_SELECTION, new Runnable() {
                            @Override
                            public void run() {
                                CameraCropTool.pickAndResizeToWidth(ChatActivity.this, Consts.UPLOAD_CHAT_IMG_MSG_MAX_WIDTH, REQUEST_CODE_UPLOAD_CHAT_IMG_MSG);
                            }
                        }, ChatActivity.this);
                    }
                });
            }
        };
    }

    /**
     * The chat session of the room shown (cs_idx of its URL), 0 when the URL has none.
     */
    public int getChatSessionIdx() {
        return url == null ? 0 : TypeTool.toInt(Uri.parse(url).getQueryParameter("cs_idx"));
    }
}
