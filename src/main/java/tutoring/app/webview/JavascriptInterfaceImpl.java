/*
 * Exposes methods that page JavaScript in a hybrid web view can call by name, each forwarding to
 * an activity, helper tool or manager inside the app. Such calls arrive off the UI thread, so
 * methods that touch views, windows or screens mostly post their work to the web view's handler
 * first, while simple forwards run directly. Results return either synchronously (JSON strings or
 * 0/1 ints) or asynchronously, by building a JavaScript expression and evaluating it in the page
 * through the activity's helpers. All methods share the activity and web view fields, and the web
 * view must be set before any method that uses its handler is called.
 */
package tutoring.app.webview;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;

import tutoring.app.activity.ChargeByUPlusActivity;
import tutoring.app.activity.ChatActivity;
import tutoring.app.activity.ImageViewerActivity;
import tutoring.app.activity.LessonActivity;
import tutoring.app.common.CameraCropTool;
import tutoring.app.common.NetworkTool;
import tutoring.app.common.Session;
import tutoring.app.common.TheApp;
import tutoring.app.common.Tool;
import tutoring.app.common.UserTool;
import tutoring.app.outer.FacebookSnsManager;
import tutoring.app.outer.GoogleSnsManager;
import tutoring.app.outer.KakaoSnsManager;
import tutoring.app.outer.NaverSnsManager;
import tutoring.app.record.RecordTool;
import tutoring.app.rtc.RecordingTool;
import tutoring.app.rtc.RtcManager;
import tutoring.app.sem.SemTool;
import tutoring.app.tracking.FirebaseAnalyticsTool;
import tutoring.app.tracking.KakaoAdTool;
import tutoring.framework.android.tools.GraphicsTool;
import tutoring.framework.android.tools.LogTool;

/**
 * 웹페이지와 일부분 상호작용(하이브리드)하는 앱/웹 웹뷰의
 * 웹페이지 상 Javascript에 실행될 메소드들 모음
 *
 * 혹은 웹페이지에서 Javascript로 접근할 메소드(웹에서 접근0)
 */
public class JavascriptInterfaceImpl
{
    /**
     * Web view whose handler is used to reach the UI thread and into which callback expressions
     * are evaluated; it stays null after the one-argument constructor until setWebView supplies
     * it.
     */
    protected WebView webView;
    /**
     * Owning activity, used as the context for launching screens, requesting permissions,
     * evaluating JavaScript callbacks and changing the window's status bar.
     */
    protected CustomWebViewActivity activity;

    public JavascriptInterfaceImpl(CustomWebViewActivity act, WebView webView)
    {
        this.activity = act;
        this.webView = webView;
    }

    /**
     * With this constructor setWebView must be called before any method that posts to the web
     * view's handler or evaluates JavaScript through it.
     */
    public JavascriptInterfaceImpl(CustomWebViewActivity act)
    {
        this.activity = act;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void closeFromWebView() {
        // Closes the screen that hosts this web view.
        activity.finish();
    }
    @JavascriptInterface
    public void toastFromWebView(String msg, String longOrShort) {
        // Only the exact lowercase text "long" selects the long duration; null, an empty string or
        // any other value gives a short toast.
        boolean longToast = ("long".equals(longOrShort));
        // The application instance is the toast context, not the activity.
        Toast.makeText(TheApp.instance, msg, (longToast) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void openImageViewerFromWebView(String src) {
        ImageViewerActivity.open(activity, src);
    }

    @JavascriptInterface
    public void openWebView(String url, String title) {
        // Opens another instance of this web view screen on top of the current one, with the given
        // url and title.
        CustomWebViewActivity.open(activity, url, title);
    }

    @JavascriptInterface
    public void openChatWebView(String senseiId) {
        ChatActivity.open(activity, senseiId);
    }

    @JavascriptInterface
    public void shareViaFacebookFromWebView(String link, String quote, String imgUrl, String altInfo) {
        FacebookSnsManager fb = new FacebookSnsManager(activity);
        fb.share(link, quote, imgUrl, altInfo);
    }

    @JavascriptInterface
    public void shareViaCommon(String text, String title) {

        // Sends plain text through the system chooser, whose dialog is labelled with title.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,text);
        Intent chooser = Intent.createChooser(intent, title);

        activity.startActivity(chooser);
    }

    @JavascriptInterface
    public void shareViaImageCommon(String path, String text, String title) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_STREAM, GraphicsTool.getLocalBitmapUri(path,activity));
        Intent chooser = Intent.createChooser(intent, title);

        activity.startActivity(chooser);
    }

    /**
     * 이후 세션타기에 필요한 권한 요청 및 얻기
     * 권한을 얻으면 onSuccessCheckPermissionsForLesson() 호출
     */
    @JavascriptInterface
    public void checkPermissionsForLesson() {
        // The success callback tells the page through G.onSuccessCheckPermissionsForLesson(); if
        // permission is not obtained this method makes no call back to the page.
        Tool.checkAndObtainingPermission(CustomWebViewActivity.PERMISSIONS_FOR_LESSON, new Runnable() {
            @Override
            public void run() {
                activity.callJavascriptInWebViewUsingHandler("G.onSuccessCheckPermissionsForLesson()");
            }
        }, activity);
    }

    /**
     * 기본 시그널링 서버 호스트로 레슨 세션 생성
     */
    @JavascriptInterface
    public void makeRtcLessonSession(boolean useOldAudioMode) {
        // Delegates to the two-argument overload with a fixed default signalling host.
        makeRtcLessonSession("tutoring.draroria.com", useOldAudioMode);
    }

    /**
     * @param signalHost 시그널링 서버 호스트
     */
    @JavascriptInterface
    public void makeRtcLessonSession(String signalHost, boolean useOldAudioMode) {
        // Permissions are obtained first; only in the success callback is the session started, and
        // that start is posted to the web view's handler so the RTC manager is created on the UI
        // thread.
        Tool.checkAndObtainingPermission(CustomWebViewActivity.PERMISSIONS_FOR_LESSON, new Runnable() {
            @Override
            public void run() {

                webView.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // newSingleton throws ExistsSingletonInstanceAlreadyException when a
                            // manager already exists; that case is only printed, so no new session
                            // starts and the page receives no start callback.
                            RtcManager.newSingleton(activity).startSession(null, signalHost, new RtcManager.CallBackOnCreatedSession() {
                                @Override
                                public void run(String sessionId) {
                                    // 생성된 세션 id를 웹뷰의 javascript로 전달
                                    activity.callJavascriptInWebView("G.startLessonCallbackFromNative('" + sessionId + "')");
                                }
                            }, useOldAudioMode);

                        } catch (RtcManager.ExistsSingletonInstanceAlreadyException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }, activity);
    }

    @JavascriptInterface
    public void openLessonWebView(final int senseiIdx) {
        // Launching the lesson screen is posted to the UI thread; the third argument is passed as
        // false.
        webView.getHandler().post(new Runnable() {
            @Override
            public void run() {
                LessonActivity.open(activity, senseiIdx, false);
            }
        });
    }

    @JavascriptInterface
    public void changeTitle(final String title) {

        // The field is declared as CustomWebViewActivity, so this test only screens out a null
        // activity.
        if (activity instanceof CustomWebViewActivity) {
            webView.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    activity.changeTitle(title);
                }
            });
        }
    }

    @JavascriptInterface
    public void loginByFacebook() {
        // Each login call builds a fresh manager bound to the activity and starts its
        // login-or-join flow.
        new FacebookSnsManager(activity).loginOrJoin();
    }

    @JavascriptInterface
    public void loginByGoogle() {
        new GoogleSnsManager(activity).loginOrJoin();
    }

    @JavascriptInterface
    public void loginByNaver() {
        new NaverSnsManager(activity).loginOrJoin();
    }

    @JavascriptInterface
    public void loginByKakao() {
        new KakaoSnsManager(activity).loginOrJoin();
    }

    @JavascriptInterface
    public void logout() {
        // Logs the user out through UserTool, passing false as its flag.
        UserTool.logout(false);
    }

    @JavascriptInterface
    public void sendRtcSignal(String type, String dataJsonStr) {
        // Signals are dropped without notice when no RTC manager exists, for example before
        // makeRtcLessonSession has created one.
        if (RtcManager.getSingleton() != null) {
            RtcManager.getSingleton().sendSignal(type, dataJsonStr);
        }
    }

    /**
     * 웹앱에서 네이티브 앱이 가진 정보를 요청함을 나타낸다
     * return 은 json string
     */
    @JavascriptInterface
    public String getNativeInfo() {
        // Returned synchronously to the JavaScript caller as the JSON string built by Tool.
        return Tool.getMetaInfoJson();
    }

    @JavascriptInterface
    public void startVibrate() {
        Tool.startVibrate();
    }

    @JavascriptInterface
    public void stopVibrate() {
        Tool.stopVibrate();
    }

    @JavascriptInterface
    public void setPersistent(String key, String value) {
        // Stored through Session under the persistent variant; setNonPersistent below uses the
        // non-persistent one.
        Session.setPersistent(key, value);
    }

    @JavascriptInterface
    public void setNonPersistent(String key, String value) {
        Session.setNonPersistent(key, value);
    }

    @JavascriptInterface
    public void openGoodsOrder(String goodsId) {
        ChargeByUPlusActivity.open(activity, goodsId);
    }

    @JavascriptInterface
    public void setAppBadge(int n) {
        // The badge count from the page is stored through Session.
        Session.setAppBadgeCount(n);
    }

    @JavascriptInterface
    public void requestLessonPermission() {
        // Same permission request as checkPermissionsForLesson but with no success callback, so
        // the page is never told the outcome.
        Tool.checkAndObtainingPermission(CustomWebViewActivity.PERMISSIONS_FOR_LESSON, null, activity);
    }

    @JavascriptInterface
    public void sendScreenNameToGA(final String name) {
        // The analytics methods from here on forward their arguments unchanged to the application
        // instance.
        TheApp.instance.sendScreenNameToGA(name);
    }

    @JavascriptInterface
    public void sendActionToGA(final String cat, final String act, final String lab, final int val) {
        TheApp.instance.sendActionToGA(cat, act, lab, val);
    }

    @JavascriptInterface
    public void sendEventToAF(final String eName, final String cID, final String type, final String name, final String uID, final String pID) {
        TheApp.instance.sendEventToAF(eName, cID, type, name, uID, pID);
    }

    @JavascriptInterface
    public void sendUserIdToAF(final String uid) {
        TheApp.instance.sendUserIdToAF(uid);
    }

    @JavascriptInterface
    public void clearCache() {
        TheApp.instance.clearCache();
    }

    @JavascriptInterface
    public void getPushKey() {
        if (FirebaseInstanceId.getInstance() != null) {
            // getToken can return null while no token has been issued, and then the callback
            // receives the text 'null' as its string argument.
            String token = FirebaseInstanceId.getInstance().getToken();
            LogTool.d("FCM", "Refreshed token: " + token);
            // The token is returned asynchronously through getPushKeyCallback, not as a return
            // value.
            CustomWebViewActivity.callJavascriptInWebViewUsingHandler(webView, "getPushKeyCallback('" + token + "')");
        }
    }

    @JavascriptInterface
    public void webViewRetryToLoad() {
        webView.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Marks the first load as not yet done before reloading the activity's starting
                // url, so the reload is handled as a first load again.
                activity.isDoneFirstLoading = false;
                webView.loadUrl(activity.url);
            }
        });
    }

    @JavascriptInterface
    public void setStatusBarColor(final int red, final int green, final int blue, final int isDarkText) {
        webView.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The whole block runs only on API 23 or later, which the light status bar flag
                // needs; on older versions this call changes nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Components are expected in the 0 to 255 range, so (255, 255, 255) gives a
                    // white bar.
                    activity.getWindow().setStatusBarColor(Color.rgb(red,green,blue));

                    // Current visibility flags are read first so that only the light status bar
                    // bit changes and other bits are kept.
                    int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
                    // 0 clears the flag, giving light icons; any other value, such as 1, sets it
                    // and gives dark icons for a light bar.
                    if (isDarkText == 0) {
                        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // Clear the flag.
                    } else {
                        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // Set the flag.
                    }
                    activity.getWindow().getDecorView().setSystemUiVisibility(flags);
                }
            }
        });
    }

    @JavascriptInterface
    public void changeProfImg() {
        Tool.checkAndObtainingPermission(CustomWebViewActivity.PERMISSIONS_FOR_PHOTO_SELECTION, new Runnable() {
            @Override
            public void run() {
                // Runs only after photo selection permission is granted, picking and cropping to
                // 1000 by 1000 with 1 as the last argument.
                CameraCropTool.pickAndCrop(activity, 1000, 1000, 1);
            }
        }, activity);
    }

    @JavascriptInterface
    public void isWifiConnected() {
        // Reported asynchronously to C.NativeTool.isWifiConnectedCallbackFromNative as 1 when on
        // wifi and 0 otherwise.
        boolean wifiConnected = Tool.isWifi();
        int intVal = (wifiConnected) ? 1 : 0;
        CustomWebViewActivity.callJavascriptInWebViewUsingHandler(webView, "C.NativeTool.isWifiConnectedCallbackFromNative(" + intVal + ")");
    }

    @JavascriptInterface
    public String getNetworkLevel() {
        // JSON is built by hand with both levels quoted, so levels of 3 and 2 produce
        // {"wifi_level":"3","lte_level":"2"} and reach the page as strings.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"wifi_level\":\"");
        sb.append(NetworkTool.getWifiLevel());
        sb.append("\",");
        sb.append("\"lte_level\":\"");
        sb.append(NetworkTool.getLteLevel());
        sb.append("\"");
        sb.append("}");
        return sb.toString();
    }

    @JavascriptInterface
    public void startRecorder() {
        webView.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The permission request itself runs on the UI thread, and the recorder starts
                // only once RECORD_AUDIO is granted.
                Tool.checkAndObtainingPermission(new String[]{Manifest.permission.RECORD_AUDIO}, new Runnable() {
                    @Override
                    public void run() {
                        RecordTool.startRecorder();
                    }
                }, activity);
            }
        });
    }

    @JavascriptInterface
    public void stopRecorder() {
        // Stopping and the player calls below are posted to the UI thread and need no permission
        // check.
        webView.getHandler().post(new Runnable() {
            @Override
            public void run() {
                RecordTool.stopRecorder();
            }
        });
    }

    @JavascriptInterface
    public void startPlayer() {
        webView.getHandler().post(new Runnable() {
            @Override
            public void run() {
                RecordTool.startPlayer();
            }
        });
    }

    @JavascriptInterface
    public void stopPlayer() {
        webView.getHandler().post(new Runnable() {
            @Override
            public void run() {
                RecordTool.stopPlayer();
            }
        });
    }

    @JavascriptInterface
    public void uploadRecordingFile(final String recordingName, final String jsCodeOnFisished) {
        // Mp3파일이 없으면 업로드 없이 바로 완료 javascript 호출
        final String mp3FileName = recordingName + RecordingTool.MP3_FILE_EXT;
        File file = new File(RecordingTool.getRealRecordingPath(mp3FileName));

        if ( file.exists() ) {
            // The upload starts on the UI thread, and jsCodeOnFisished is evaluated from the
            // upload's completion runnable, so the page gets the same completion code whether or
            // not a file was uploaded.
            webView.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    RecordingTool.upload(mp3FileName, new Runnable() {
                        @Override
                        public void run() {
                            // call javascript
                            CustomWebViewActivity.callJavascriptInWebViewUsingHandler(webView, jsCodeOnFisished);
                        }
                    });
                }
            });
        }
        else {
            CustomWebViewActivity.callJavascriptInWebViewUsingHandler(webView, jsCodeOnFisished);
        }
    }

    @JavascriptInterface
    public int isAvailableSemContent(String contentsId) {
        // The boolean is returned to JavaScript as 1 or 0; isAvailableSemPreview below does the
        // same for previews.
        boolean available = SemTool.getInstance().isAvailableContent(contentsId);

        return (available) ? 1 : 0;
    }

    @JavascriptInterface
    public int isAvailableSemPreview(String contentsId) {
        boolean available = SemTool.getInstance().isAvailablePreview(contentsId);

        return (available) ? 1 : 0;
    }

    @JavascriptInterface
    public void downloadSemContent(final String contentsId, String semKey, String subUrl, String pass, final String jsOnProgressFuncName) {
        // Each progress report evaluates jsOnProgressFuncName with the quoted contents id and the
        // number; with a function f, id c1 and 40 percent, the page runs f('c1',40).
        SemTool.getInstance().downloadContent(contentsId, semKey, subUrl, pass, new SemTool.ProgressAsyncTask() {
            @Override
            public void onProgress(int progress) {

                LogTool.d("semtest download", progress+"%");
                // '\''전부 따옴표 제거 바람. json처리 해야함
                CustomWebViewActivity.callJavascriptInWebViewUsingHandler(
                        webView,
                        jsOnProgressFuncName
                                + "('" + contentsId + "'," + progress + ")");
            }
        });
    }

    @JavascriptInterface
    public void downloadSemPreview(final String contentsId, String semKey, String subUrl, final String jsOnProgressFuncName) {
        // Same progress callback shape as downloadSemContent, but the preview download takes no
        // password.
        SemTool.getInstance().downloadPreview(contentsId, semKey, subUrl, new SemTool.ProgressAsyncTask() {
            @Override
            public void onProgress(int progress) {

                LogTool.d("semtest download", progress+"%");
                // '\''전부 따옴표 제거 바람. json처리 해야함
                CustomWebViewActivity.callJavascriptInWebViewUsingHandler(
                        webView,
                        jsOnProgressFuncName
                                + "('" + contentsId + "'," + progress + ")");
            }
        });
    }

    @JavascriptInterface
    public void cancelDownloadSem() {
        // AsyncTask cancel
        SemTool.getInstance().cancel();
    }

    @JavascriptInterface
    public void playSemContent(final String contentsId, String semKey, String localPath, String title) {
        LogTool.d("semtest play", semKey);
        // The activity is passed as the context for playback; the key is logged first.
        SemTool.getInstance().playContent(contentsId, semKey, localPath, title, activity);
    }

    @JavascriptInterface
    public void playSemPreview(final String contentsId, String semKey, String localPath, String title) {
        LogTool.d("semtest play", semKey);
        SemTool.getInstance().playPreview(contentsId, semKey, localPath, title, activity);
    }


    @JavascriptInterface
    public String getSemAllContents() {
        // Returned synchronously as the string SemTool produces.
        return SemTool.getInstance().getAllContents();
    }

    @JavascriptInterface
    public void delSemContent(String contentsId) {
        LogTool.d("semtest del", contentsId);
        // Deletes the downloaded content for this id through SemTool; delSemPreview below does the
        // same for previews.
        SemTool.getInstance().delContent(contentsId);
    }

    @JavascriptInterface
    public void delSemPreview(String contentsId) {
        LogTool.d("semtest delPreview", contentsId);
        SemTool.getInstance().delPreview(contentsId);
    }

    @JavascriptInterface
    public void delSemAllContents() {
        LogTool.d("semtest", "del all");
        // Removes all SEM contents through SemTool.
        SemTool.getInstance().delAllContents();
    }

    /**
     * 앱 재시작 (TheApp.restart() 호출)
     */
    @JavascriptInterface
    public void restartApp() {
        TheApp.instance.restart();
    }

    @JavascriptInterface
    public void sendJoinEventToFA(String userId) {
        // Join, first lesson and purchase events are forwarded to FirebaseAnalyticsTool with their
        // arguments unchanged.
        FirebaseAnalyticsTool.sendJoinEvent(userId);
    }

    @JavascriptInterface
    public void sendFirstLessonEventToFA(String userId) {
        FirebaseAnalyticsTool.sendFirstLessonEvent(userId);
    }
    @JavascriptInterface
    public void sendPurchaseEventToFA(String paymentItemName, double price) {
        FirebaseAnalyticsTool.sendPurchaseEvent(paymentItemName, price);
    }

    @JavascriptInterface
    public void sendJoinEventToKA() {
        // The KA events go to KakaoAdTool; only the purchase event carries data, a pay method code
        // and a price.
        KakaoAdTool.sendJoinEvent();
    }
    @JavascriptInterface
    public void sendFirstLessonEventToKA() {
        KakaoAdTool.sendFirstLessonEvent();
    }
    @JavascriptInterface
    public void sendPurchaseEventToKA(int payMethod, double price) {
        KakaoAdTool.sendPurchaseEvent(payMethod, price);
    }

}
