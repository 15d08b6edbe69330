package tutoring.app.rtc;

import com.draroria.sdk.RemonCall;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import tutoring.app.activity.LessonActivity;
import tutoring.app.webview.CustomWebViewActivity;

/**
 * The lesson's audio call, one at a time, over the lesson-call SDK. Signals that a page sends go to the other side
 * as {"type":..,"data":..} and arrive on the lesson page (or on the page that started the session) as
 * G.lessonModule.onRtcSignalFromNative({"type":..,"data":..}); call errors reach window.catchErrorRTC(code).
 */
public class RtcManager {
    /**
     * The setting that holds the signalling server's base URL ("http(s)://host[:port]"); https://signalHost when
     * unset. The SDK's REST and WebSocket URLs are made from it.
     */
    public static final String SETTING_SIGNAL_URL = "tutoring.signal.url";

    public static class ExistsSingletonInstanceAlreadyException extends Exception {
        ExistsSingletonInstanceAlreadyException() {
            super("a lesson session already runs");
        }
    }

    public interface CallBackOnCreatedSession {
        void run(String sessionId);
    }

    private static RtcManager singleton;

    private final CustomWebViewActivity activity;
    private RemonCall remonCall;

    private RtcManager(CustomWebViewActivity activity) {
        this.activity = activity;
    }

    public static synchronized RtcManager newSingleton(CustomWebViewActivity activity) throws ExistsSingletonInstanceAlreadyException {
        if (singleton != null) throw new ExistsSingletonInstanceAlreadyException();
        singleton = new RtcManager(activity);
        return singleton;
    }

    public static RtcManager getSingleton() {
        return singleton;
    }

    /**
     * Creates a session when sessionId is null (its id goes to onCreated), or joins the given one.
     * useOldAudioMode leaves the phone's audio mode as it is instead of switching it to communication.
     */
    public void startSession(String sessionId, String signalHost, final CallBackOnCreatedSession onCreated, boolean useOldAudioMode) {
        String base = System.getProperty(SETTING_SIGNAL_URL, "https://" + signalHost);
        remonCall = RemonCall.builder()
                .context(activity)
                .restUrl(base + "/rest/")
                .wssUrl(base.replaceFirst("^http", "ws") + "/ws")
                .isVideoCall(false)
                .isChangeAudioMode(!useOldAudioMode)
                .build();
        remonCall.onConnect(channelId -> {
            if (onCreated != null) onCreated.run(channelId);
        });
        remonCall.onMessage(message -> {
            String signalJson = toJsonObjectOrNull(message);
            if (signalJson != null) pageActivity().callJavascriptInWebViewUsingHandler("G.lessonModule.onRtcSignalFromNative(" + signalJson + ")");
        });
        remonCall.onError(e -> {
            pageActivity().callJavascriptInWebViewUsingHandler("window.catchErrorRTC(" + e.getErrorCode() + ")");
            // A call that fails to start (no signalling server, 4204; a full channel, 4205) ends its session.
            if (e.getErrorCode() == 4204 || e.getErrorCode() == 4205) endSession();
        });
        remonCall.onClose(closeType -> endSession());
        remonCall.connect(sessionId);
    }

    private void endSession() {
        synchronized (RtcManager.class) {
            if (singleton == this) singleton = null;
        }
    }

    private static String toJsonObjectOrNull(String message) {
        try {
            JsonElement parsed = JsonParser.parseString(message);
            return parsed.isJsonObject() ? parsed.toString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private CustomWebViewActivity pageActivity() {
        return LessonActivity.getSingleton() != null ? LessonActivity.getSingleton() : activity;
    }

    public void sendSignal(String type, String dataJsonStr) {
        JsonObject signal = new JsonObject();
        signal.addProperty("type", type);
        signal.add("data", JsonParser.parseString(dataJsonStr));
        remonCall.sendMessage(signal.toString());
    }

    public static void tryFinishSession() {
        tryFinishSession(false);
    }

    /**
     * Ends the running session, if any: at once with hard, else after telling the other side.
     */
    public static void tryFinishSession(boolean hard) {
        RemonCall call;
        synchronized (RtcManager.class) {
            if (singleton == null) return;
            call = singleton.remonCall;
            singleton = null;
        }
        if (call == null) return;
        if (hard) call.hardClose();
        else call.close();
    }
}
