// Stand-in for the Kakao ad tracker (not served): events of an initialised tracker go to the log.
package com.kakao.ad.tracker;

import android.content.Context;
import android.util.Log;

import com.kakao.ad.common.json.Event;

public class KakaoAdTracker {
    private static final KakaoAdTracker INSTANCE = new KakaoAdTracker();
    private String mTrackId;

    public static KakaoAdTracker getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String trackId) {
        mTrackId = trackId;
    }

    public void sendEvent(Event event) {
        if (mTrackId == null) {
            Log.w("KakaoAdTracker", "not initialised; event dropped: " + event.tag);
            return;
        }
        Log.i("KakaoAdTracker", event.getClass().getSimpleName() + " " + event.tag);
    }
}
