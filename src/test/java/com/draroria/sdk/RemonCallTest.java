package com.draroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.draroria.sdk.data.CloseType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SignalServer;

/** Lesson calls between two SDK clients through the signalling stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemonCallTest {
    static SignalServer signal;
    Activity activity;

    @Before
    public void setUp() throws IOException {
        if (signal == null) signal = SignalServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Idles the main looper while the SDK's threads work, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A call as the lesson screen makes one: events are recorded in order. */
    RemonCall call(List<String> events) {
        RemonCall call = RemonCall.builder().context(activity).isVideoCall(false).build();
        call.onConnect(id -> events.add("connect " + id));
        call.onComplete(() -> events.add("complete"));
        call.onMessage(message -> events.add("message " + message));
        call.onClose(type -> events.add("close " + type));
        return call;
    }

    @Test
    public void callIsMadeJoinedTalkedInAndClosedByOneSide() throws Exception {
        List<String> caller = Collections.synchronizedList(new ArrayList<>());
        List<String> callee = Collections.synchronizedList(new ArrayList<>());
        RemonCall tutor = call(caller);
        tutor.connect(null);
        await(() -> !caller.isEmpty());
        String channelId = caller.get(0).substring("connect ".length());
        assertEquals(channelId, tutor.getChannelId());

        RemonCall student = call(callee);
        student.connect(channelId);
        await(() -> caller.contains("complete") && callee.contains("complete"));

        tutor.sendMessage("{\"type\":\"page\",\"data\":3}");
        student.sendMessage("{\"type\":\"ok\"}");
        await(() -> callee.contains("message {\"type\":\"page\",\"data\":3}") && caller.contains("message {\"type\":\"ok\"}"));

        student.close();
        await(() -> caller.contains("close " + CloseType.OTHER) && callee.contains("close " + CloseType.MINE));
    }
}
