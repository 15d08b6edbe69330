package com.draroria.sdk;

import static com.draroria.sdk.RemonCallTest.await;
import static com.draroria.sdk.RemonCallTest.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.draroria.sdk.data.Room;
import com.draroria.sdk.util.RemonProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.StatsReport;

/** Casts: a caster, its viewers and the signalling stand-in acting as the media server. */
@RunWith(RobolectricTestRunner.class)
public class RemonCastTest {
    Activity activity;

    @Before
    public void setUp() throws Exception {
        RemonCallTest.signal();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    RemonCast cast(List<String> events, RemonCast.RemonCastInternalBuilder builder) {
        RemonCast cast = builder.context(activity).onError(e -> events.add("error " + e.getErrorCode())).build();
        cast.onCreate(id -> events.add("create " + id));
        cast.onJoin(() -> events.add("join"));
        cast.onComplete(() -> events.add("complete"));
        cast.onMessage((sender, message) -> events.add("message " + sender + " " + message));
        cast.onClose(() -> events.add("close"));
        cast.onSwitchCameraDone(front -> events.add("front " + front));
        return cast;
    }

    @Test
    public void viewerStepsDownTheSimulcastLevelsWhileNoFramesArrive() throws Exception {
        List<String> casterEvents = events();
        RemonCast caster = cast(casterEvents, RemonCast.builder().isVideoCall(false));
        caster.create("english-101");
        await(() -> casterEvents.contains("create english-101") && casterEvents.contains("complete"));

        List<String> viewerEvents = events();
        RemonCast viewer = cast(viewerEvents, RemonCast.builder());
        viewer.onStat(report -> viewerEvents.add("stat"));
        viewer.join("english-101");
        await(() -> viewerEvents.contains("join") && viewerEvents.contains("complete"));
        assertEquals("english-101", viewer.getId());

        await(() -> "The network condition is too bad. Please reconnect to another network.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(RemonCallTest.signal.events.containsAll(List.of("simulcast MEDIUM", "simulcast LOW")));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof RemonProgressDialog && progress.isShowing());
        assertEquals(5, viewer.getHealth());

        caster.close();
        await(() -> viewerEvents.contains("close"));
    }

    @Test
    public void castsAreListedAndTheirPeersMessagedOneByOne() throws Exception {
        RemonCallTest.addCameras(activity);
        List<String> casterEvents = events();
        RemonCast caster = cast(casterEvents, RemonCast.builder());
        caster.create("english-102");
        await(() -> casterEvents.contains("create english-102"));
        List<String> viewerEvents = events();
        RemonCast viewer = cast(viewerEvents, RemonCast.builder());
        viewer.join("english-102");
        await(() -> casterEvents.contains("complete") && viewerEvents.contains("complete"));

        List<Room> rooms = new ArrayList<>();
        viewer.onFetch(rooms::addAll);
        viewer.fetchCasts();
        await(() -> !rooms.isEmpty());
        assertTrue(rooms.stream().anyMatch(room -> room.getId().equals("english-102") && room.getStatus().equals("COMPLETE")));

        viewer.sendMessage("english-102", "a question");
        await(() -> casterEvents.contains("message " + viewer.getToken() + " a question"));
        caster.sendMessage(viewer.getToken(), "an answer");
        await(() -> viewerEvents.contains("message " + caster.getToken() + " an answer"));

        caster.switchCamera();
        await(() -> casterEvents.contains("front false"));
    }

    @Test
    public void castErrorsReachTheAppWithTheirCodes() throws Exception {
        List<String> events = events();
        cast(events, RemonCast.builder().key("k".repeat(101)).serviceId("lessons"));
        RemonCast viewer = cast(events, RemonCast.builder());
        viewer.join("no-such-cast");
        await(() -> events.contains("error 4103") && events.contains("error 4205"));
    }

    @Test
    public void healthIsTheWorstOfLossAndRoundTrip() throws Exception {
        List<String> events = events();
        RemonCast caster = cast(events, RemonCast.builder().isVideoCall(false).statInterval(60000));
        caster.create("english-103");
        await(() -> events.contains("complete"));
        feed(caster, 100, 0, 999);
        assertEquals(4, caster.getHealth());
        feed(caster, 100, 0, 1000);
        assertEquals(5, caster.getHealth());
        feed(caster, 200, 25, 0);
        assertEquals(3, caster.getHealth());
        // a long call's received byte count passes 2 GiB; the reports after it still rate the health
        caster.getRemon().getRemonContext().getStatObserver().onComplete(new StatsReport[]{new StatsReport("ssrc_2_recv", "ssrc", 0,
                new StatsReport.Value[]{new StatsReport.Value("bytesReceived", "3000000000")})});
        feed(caster, 300, 25, 0);
        assertEquals(1, caster.getHealth());
    }

    /** Hands the caster's stat observer one report of sent audio, as the engine's stats would. */
    static void feed(RemonCast cast, int packetsSent, int packetsLost, int rtt) {
        cast.getRemon().getRemonContext().getStatObserver().onComplete(new StatsReport[]{new StatsReport("ssrc_1_send", "ssrc", 0,
                new StatsReport.Value[]{new StatsReport.Value("packetsSent", String.valueOf(packetsSent)),
                        new StatsReport.Value("packetsLost", String.valueOf(packetsLost)),
                        new StatsReport.Value("googRtt", String.valueOf(rtt))})});
    }
}
