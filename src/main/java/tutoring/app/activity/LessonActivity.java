/*
 * Runs a lesson inside a web page and links that page to native ringing and good-bye sounds, the
 * RTC session and phone-call events. The page calls native code through the JavaScript bridge.
 * Static methods reach the live screen through `singleton`, which `onCreate` sets and `finish`
 * clears. The lesson flag and status notification are set by `open` and cleared by `finish`, which
 * also stops the sounds and the RTC session.
 */
package tutoring.app.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import tutoring.app.R;
import tutoring.app.common.TheApp;
import tutoring.app.common.Tool;
import tutoring.app.common.UserTool;
import tutoring.app.rtc.RtcManager;
import tutoring.app.webview.CustomWebViewActivity;
import tutoring.app.webview.JavascriptInterfaceImpl;

public class LessonActivity extends CustomWebViewActivity {

    private static LessonActivity singleton;

    /**
     * `FLAG_ACTIVITY_NEW_TASK` lets callers without an Activity context start the screen.
     * `setLessonOn` runs right after the start request, before the screen exists, so the app
     * counts as being on a lesson at once.
     */
    public static void open(Context context, int lIdx, boolean isCallbackLesson) {
        Intent intent = new Intent(context, LessonActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("lIdx", lIdx)
                .putExtra("isCallbackLesson", isCallbackLesson);
        context.startActivity(intent);
        setLessonOn();
    }

    public static void setLessonOn() {
        TheApp.instance.isOnLesson = true;
        UserTool.notifyUserStatus(TheApp.instance.getString("noti_msg_on_lesson"));
    }

    public static void setLessonOff() {
        TheApp.instance.isOnLesson = false;
        UserTool.cancelNotificationUserStatus();
    }

    private int lIdx;
    private boolean isCallbackLesson;

    @Override
    protected void configure() {
        // For example, `lIdx` 42 with a callback lesson gives "l_idx=42&is_callback_lesson=1"
        // before the common params are added.
        String params = Tool.addCommonParams("l_idx=" + lIdx + "&is_callback_lesson=" + (isCallbackLesson ? 1 : 0));
        this.url = TheApp.instance.serverUrl + "web/lesson_mobile.html?" + params;
        // Bridge methods run on a thread other than the UI thread. Calls that touch the screen or
        // RTC are therefore posted to the WebView's handler, which runs them on the UI thread.
        this.javascriptInterfaceImpl = new JavascriptInterfaceImpl(this) {
            @JavascriptInterface
            public void playRingingSound() {
                singleton.playRingingSound();
            }

            @JavascriptInterface
            public void stopRingingSound() {
                singleton.stopRingingSound();
            }

            @JavascriptInterface
            public void playGoodByeSound() {
                singleton.playGoodByeSound();
            }

            @JavascriptInterface
            public void stopGoodByeSound() {
                singleton.stopGoodByeSound();
            }

            @JavascriptInterface
            public void cancelLesson() {
                LessonActivity.this.getWebView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        LessonActivity.cancelLesson();
                    }
                });
            }

            @JavascriptInterface
            public void declineLesson() {
                LessonActivity.this.getWebView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        LessonActivity.close();
                    }
                });
            }

            @JavascriptInterface
            public void setUserStatusStandby() {
                UserTool.cancelNotificationUserStatus();
            }

            @JavascriptInterface
            public void rtcAcceptSession(final String rtcSessionId, boolean useOldAudioMode) {
                // Delegates to the three-argument overload with a fixed signal host.
                rtcAcceptSession(rtcSessionId, "tutoring.draroria.com", useOldAudioMode);
            }

            @JavascriptInterface
            public void rtcAcceptSession(final String rtcSessionId, final String signalHost, final boolean useOldAudioMode) {
                LessonActivity.this.getWebView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If an RtcManager instance already exists, `newSingleton` throws, the
                            // trace is printed and no new session is started.
                            RtcManager.newSingleton(LessonActivity.this).startSession(rtcSessionId, signalHost, null, useOldAudioMode);
                        } catch (RtcManager.ExistsSingletonInstanceAlreadyException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @JavascriptInterface
            public void rtcFinishSession() {
                LessonActivity.this.getWebView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        RtcManager.tryFinishSession();
                    }
                });
            }
        };
    }

    /**
     * Ends the RTC session first, even when no lesson screen exists. It then stops the ring and
     * finishes the screen, and `finish` does the rest of the cleanup.
     */
    public static void cancelLesson() {
        RtcManager.tryFinishSession(true);
        if (singleton == null) return;
        singleton.stopRingingSound();
        singleton.finish();
    }

    public static void onReceiveDeclineFromTutor() {
        RtcManager.tryFinishSession(true);
        if (singleton == null) return;
        singleton.stopRingingSound();
        singleton.finish();
    }

    private MediaPlayer ringingPlayer;

    /**
     * Any player still held is released first, so at most one ringing player exists. The sound is
     * loaded from this package's raw resource by its id.
     */
    private void playRingingSound() {
        if (ringingPlayer != null) stopRingingSound();
        ringingPlayer = MediaPlayer.create(this, Uri.parse("android.resource://tutoring.app/" + R.raw.ringing));
        ringingPlayer.start();
    }

    private void stopRingingSound() {
        // Stop, reset, release and null leave the field empty, so a repeated call does nothing;
        // `cancelLesson` and `finish` may both call this.
        if (ringingPlayer != null) {
            ringingPlayer.stop();
            ringingPlayer.reset();
            ringingPlayer.release();
            ringingPlayer = null;
        }
    }

    private MediaPlayer goodByePlayer;

    private void playGoodByeSound() {
        if (goodByePlayer != null) stopGoodByeSound();
        goodByePlayer = MediaPlayer.create(this, Uri.parse("android.resource://tutoring.app/" + R.raw.good_by));
        goodByePlayer.start();
    }

    private void stopGoodByeSound() {
        if (goodByePlayer != null) {
            goodByePlayer.stop();
            goodByePlayer.reset();
            goodByePlayer.release();
            goodByePlayer = null;
        }
    }

    public static LessonActivity getSingleton() {
        return singleton;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        singleton = this;
        Intent intent = getIntent();
        // `getExtras` must be non-null; `open` always puts both extras. The fields are filled
        // before the base `onCreate` runs, and `configure` reads them to build the URL.
        lIdx = intent.getExtras().getInt("lIdx");
        isCallbackLesson = intent.getExtras().getBoolean("isCallbackLesson");
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The one static listener is registered here and is taken off with `LISTEN_NONE` by
        // MainActivity.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        super.onCreate(savedInstanceState);
    }

    /**
     * A ringing call only shows a toast. Answering or dialing (`OFFHOOK`) tells the lesson page
     * through JavaScript, and that does nothing when no lesson screen is open.
     */
    public static PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                // the listener outlives the lesson screen, so there may be no context to show the toast
                if (getSingleton() != null)
                    Toast.makeText(getSingleton(), TheApp.instance.getString("call_comes_in_and_lesson_finished"), Toast.LENGTH_LONG).show();
            }
            else if (state == TelephonyManager.CALL_STATE_OFFHOOK)
                LessonActivity.callJavascriptInLessonWebViewUsingHandler("G.lessonModule.onTelephoneCall()");
        }
    };

    public static void callJavascriptInLessonWebViewUsingHandler(String javascript) {
        if (getSingleton() != null) getSingleton().callJavascriptInWebViewUsingHandler(javascript);
    }

    public static void close() {
        if (singleton != null) {
            singleton.finish();
        }
    }

    @Override
    public void finish() {
        setLessonOff();

        stopGoodByeSound();
        stopRingingSound();
        // The field is cleared only when it still points here, so a newer lesson screen keeps its
        // reference when an older one finishes.
        if (singleton == this) {
            singleton = null;
        }

        Tool.stopVibrate();

        // The RTC session end is posted to the WebView's handler rather than run inline.
        getWebView().getHandler().post(new Runnable() {
            @Override
            public void run() {
                RtcManager.tryFinishSession();
            }
        });

        super.finish();
    }
}
