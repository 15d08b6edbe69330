package com.draroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draroria.sdk.core.MediaManager;
import com.draroria.sdk.data.Channel;
import com.draroria.sdk.data.CloseType;
import com.draroria.sdk.data.Room;
import com.draroria.sdk.stat.RemonStatReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;

import standin.SignalServer;

/** Lesson calls between SDK clients through the signalling stand-in, as the lesson screen makes them. */
@RunWith(RobolectricTestRunner.class)
public class RemonCallTest {
    static SignalServer signal;
    Activity activity;
    AudioManager audio;

    /** The one signalling stand-in of the test run; the SDK's server settings point at it. */
    static SignalServer signal() throws IOException {
        if (signal == null) signal = SignalServer.start();
        return signal;
    }

    @Before
    public void setUp() throws IOException {
        signal();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        audio = activity.getSystemService(AudioManager.class);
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

    /** Whether the log host got an error record with this code. */
    static boolean loggedError(String code) {
        return new ArrayList<>(signal.logs).stream().anyMatch(log -> log.getAsJsonObject("log").has("errorCode")
                && log.getAsJsonObject("log").get("errorCode").getAsString().equals(code));
    }

    static List<String> events() {
        return Collections.synchronizedList(new ArrayList<>());
    }

    /** A call whose callbacks are recorded in order. */
    RemonCall call(List<String> events, boolean video) {
        RemonCall call = RemonCall.builder().context(activity).isVideoCall(video)
                .onError(e -> events.add("error " + e.getErrorCode())).build();
        call.onConnect(id -> events.add("connect " + id));
        call.onComplete(() -> events.add("complete"));
        call.onMessage(message -> events.add("message " + message));
        call.onClose(type -> events.add("close " + type));
        return call;
    }

    /** The tutor opens a call and the student joins it by its id; both are COMPLETE. */
    RemonCall[] connectedPair(List<String> tutorEvents, List<String> studentEvents, boolean video) throws InterruptedException {
        RemonCall tutor = call(tutorEvents, video);
        tutor.connect(null);
        await(() -> !tutorEvents.isEmpty());
        RemonCall student = call(studentEvents, video);
        student.connect(tutor.getChannelId());
        await(() -> tutorEvents.contains("complete") && studentEvents.contains("complete"));
        return new RemonCall[]{tutor, student};
    }

    /** A front camera "0" and a back camera "1". */
    static void addCameras(Context context) {
        CameraManager cameras = context.getSystemService(CameraManager.class);
        int[] facings = {CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK};
        for (int i = 0; i < facings.length; i++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facings[i]);
            shadowOf(cameras).addCamera(String.valueOf(i), characteristics);
        }
    }

    @Test
    public void callIsMadeJoinedTalkedInAndClosedByOneSide() throws Exception {
        List<String> tutorEvents = events();
        List<String> studentEvents = events();
        RemonCall[] call = connectedPair(tutorEvents, studentEvents, false);
        assertEquals("connect " + call[0].getChannelId(), tutorEvents.get(0));
        assertEquals(call[0].getChannelId(), call[1].getChannelId());

        call[0].sendMessage("{\"type\":\"page\",\"data\":3}");
        call[1].sendMessage("{\"type\":\"ok\"}");
        await(() -> studentEvents.contains("message {\"type\":\"page\",\"data\":3}") && tutorEvents.contains("message {\"type\":\"ok\"}"));

        call[1].close();
        await(() -> tutorEvents.contains("close " + CloseType.OTHER) && studentEvents.contains("close " + CloseType.MINE));
    }

    @Test
    public void lostSignallingReconnectsDuringTheCallAndEndsTheCallBeforeIt() throws Exception {
        List<String> tutorEvents = events();
        List<String> studentEvents = events();
        RemonCall[] call = connectedPair(tutorEvents, studentEvents, false);
        signal.dropSocket(call[0].getToken());
        await(() -> signal.events.contains("reconnect " + call[0].getToken()));
        call[1].sendMessage("still there?");
        await(() -> tutorEvents.contains("message still there?"));

        List<String> waiting = events();
        RemonCall alone = call(waiting, false);
        alone.connect(null);
        await(() -> !waiting.isEmpty());
        signal.dropSocket(alone.getToken());
        // softClose comes before the error callback, so the two may arrive in either order
        await(() -> waiting.contains("close " + CloseType.UNKNOWN) && waiting.contains("error 1102"));
        await(() -> loggedError("1102"));
    }

    @Test
    public void inCallControlsReachTheAudioAndTheCamera() throws Exception {
        addCameras(activity);
        RemonCall[] call = connectedPair(events(), events(), true);
        AtomicReference<RemonStatReport> stat = new AtomicReference<>();
        call[0].onStat(stat::set);

        call[0].setMicMute(true);
        call[0].setSpeakerphoneOn(false);
        assertTrue(audio.isMicrophoneMute());
        assertFalse(audio.isSpeakerphoneOn());
        int volume = Remon.mRemonVolume;
        call[0].volumeUp();
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        call[0].setAudioVolume(2);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        await(() -> stat.get() != null && stat.get().getLocalFrameRate() == 30);
        call[0].pauseLocalVideo(true);
        await(() -> stat.get().getLocalFrameRate() == 0);
        call[0].pauseLocalVideo(false);
        await(() -> stat.get().getLocalFrameRate() == 30);
    }

    @Test
    public void previewShowsTheFrontCameraBeforeTheCall() throws Exception {
        addCameras(activity);
        List<String> events = events();
        RemonCall call = RemonCall.builder().context(activity).localView(new SurfaceViewRenderer(activity))
                .onInit(() -> events.add("init")).build();
        await(() -> events.contains("init"));
        call.showLocalVideo();
        MediaStream preview = MediaManager.getLocalMediaStream();
        assertEquals(1, preview.videoTracks.size());
        assertTrue(preview.videoTracks.get(0).enabled());
    }

    @Test
    public void errorsReachTheAppWithTheirCodes() throws Exception {
        List<String> events = events();
        RemonCall.builder().context(activity).restUrl("http://127.0.0.1:1/rest/").onError(e -> events.add(e.getErrorCode() + e.getDescription())).build();
        RemonCall.builder().context(activity).key("k".repeat(101)).serviceId("lessons").onError(e -> events.add(e.getErrorCode() + e.getDescription())).build();
        await(() -> events.size() == 2);
        assertTrue(events.contains("4204(initError)Remon WebServer may be dead"));
        assertTrue(events.contains("4103(invalidParameterError)key length is too long"));

        List<String> third = events();
        RemonCall[] call = connectedPair(events(), events(), false);
        RemonCall late = call(third, false);
        late.connect(call[0].getChannelId());
        await(() -> third.contains("error 4205"));
        late.connect("c".repeat(101));
        await(() -> third.contains("error 4103"));
        await(() -> loggedError("4205"));
    }

    @Test
    public void statsRateTheCallAndShowInTheOverlay() throws Exception {
        RemonCall[] call = connectedPair(events(), events(), false);
        RelativeLayout screen = new RelativeLayout(activity);
        call[0].enableStatView(true, screen);
        AtomicReference<RemonStatReport> stat = new AtomicReference<>();
        call[0].onStat(stat::set);
        await(() -> stat.get() != null && ((TextView) screen.getChildAt(0)).getText().length() > 0);
        assertTrue(((TextView) screen.getChildAt(0)).getText().toString().startsWith("Remon State        : COMPLETE"));
        assertEquals(1, call[0].getHealth());
        await(() -> new ArrayList<>(signal.logs).stream().anyMatch(log -> log.get("type").getAsString().equals("health")
                && log.getAsJsonObject("log").get("pId").getAsString().equals(call[0].getToken())));
    }

    @Test
    public void openCallsAreListedAndSearched() throws Exception {
        List<String> events = events();
        RemonCall open = call(events, false);
        open.connect(null);
        await(() -> !events.isEmpty());
        List<Room> rooms = new ArrayList<>();
        open.onFetch(rooms::addAll);
        open.fetchCalls();
        await(() -> !rooms.isEmpty());
        assertTrue(rooms.stream().anyMatch(room -> room.getId().equals(open.getChannelId()) && room.getStatus().equals("WAIT")));

        Config config = new Config();
        config.setRestHost(System.getProperty("remon.rest.url"));
        config.setSocketUrl(System.getProperty("remon.wss.url"));
        List<Channel> found = Collections.synchronizedList(new ArrayList<>());
        Remon remon = new Remon(activity, config, new RemonObserver() {
            @Override
            public void onInit(String token) {
                events.add("search");
            }

            @Override
            public void onSearchChannels(List<Channel> channels) {
                found.addAll(channels);
            }
        });
        await(() -> events.contains("search"));
        remon.searchChannels(open.getChannelId());
        await(() -> !found.isEmpty());
        assertEquals(open.getChannelId(), found.get(0).getId());
    }

    @Test
    public void bluetoothHeadsetAudioIsRoutedWhileItsScoLinkIsUp() throws Exception {
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        List<String> events = events();
        RemonCall call = call(events, false);
        call.connect(null);
        await(() -> events.stream().anyMatch(event -> event.startsWith("connect ")));
        assertTrue(audio.isBluetoothScoOn());
        Intent audioOff = new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
        activity.sendBroadcast(audioOff);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isBluetoothScoOn());

        // hung up: the headset's next "audio off" reaches the receiver after the proxy is released
        call.close();
        await(() -> events.contains("close MINE"));
        activity.sendBroadcast(audioOff);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
