package tutoring.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandIns;
import tutoring.app.activity.MainActivity;
import tutoring.app.common.Session;
import tutoring.app.common.TheApp;
import tutoring.app.record.RecordTool;
import tutoring.app.rtc.RecordingTool;
import tutoring.app.webview.CustomWebViewActivity;
import tutoring.app.webview.JavascriptInterfaceImpl;

/**
 * The tutoring app's jobs that a page starts through window.AndroidNative (sign-in, sharing, recording,
 * offline videos, tracking).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AttachedWebViewShadow.class)
public class BridgeJobsTest {
    /**
     * The Robolectric application cast to TheApp; tests read started intents, the content resolver
     * and the cache folder from it.
     */
    TheApp app;
    MainActivity main;
    /**
     * The bridge instance the activity hands its WebView; tests call its methods in place of page
     * script.
     */
    JavascriptInterfaceImpl page;

    @BeforeClass
    public static void servers() {
        // Also sets "tutoring.server.url", so the property is in place before setUp builds the
        // first activity.
        StandIns.tutoring();
    }

    @Before
    public void setUp() {
        app = (TheApp) RuntimeEnvironment.getApplication();
        // Leaves the non-persistent "key" null, so each activity starts without a key from an
        // earlier test.
        Session.setNonPersistent("key", null);
        // setup() runs the activity through create, start and resume with the launch intent from
        // Start.launcher.
        main = Robolectric.buildActivity(MainActivity.class, Start.launcher(app)).setup().get();
        page = main.javascriptInterfaceImpl;
    }

    /** FileProvider keeps the folders it shares in a static, but each test has folders of its own. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Clearing it makes FileProvider rebuild its roots from this test's folders on first use,
        // instead of reusing paths resolved in an earlier test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        // getSigleton is static, so this test's activity is finished here rather than left for the
        // next test.
        if (MainActivity.getSigleton() != null) MainActivity.getSigleton().finish();
    }

    String loaded(CustomWebViewActivity activity) {
        // Tests compare its result with the javascript: URL the app last sent to the page.
        return TutoringAppTest.loaded(activity);
    }

    Intent nextStarted() {
        // Each call takes the next recorded start, so successive calls walk the starts in order.
        return shadowOf(app).getNextStartedActivity();
    }

    static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With native graphics the JPEG is really encoded, so decoding it later gives back the
        // true size; jpeg(60, 30) decodes to width 60.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void signingInWithFacebookOrNaverHandsTheAccountToThePage() {
        // Paired by index with networks, so round i checks that sign-in against its own network
        // name.
        Runnable[] logins = {page::loginByFacebook, page::loginByNaver};
        String[] networks = {"facebook", "naver"};
        for (int i = 0; i < logins.length; i++) {
            logins[i].run();
            // The sign-in screen the bridge started for a result; the test answers it in place of
            // the provider.
            ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
            // For i = 0 the page must get result 1 with id u0 and token t0, plus the matching
            // email, as one JSON object.
            shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK,
                    new Intent().putExtra("id", "u" + i).putExtra("token", "t" + i).putExtra("email", "u" + i + "@example.org"));
            assertEquals("javascript:C.NativeTool.loginBySnsCallbackFromNative({\"sns\":\"" + networks[i] + "\",\"result\":1,\"id\":\"u" + i
                    + "\",\"token\":\"t" + i + "\",\"email\":\"u" + i + "@example.org\"})", loaded(main));
        }
    }

    @Test
    public void aPageSharesAnImage() throws Exception {
        StandIns.tutoring().files.put("card.jpg", jpeg(60, 30));
        page.shareViaImageCommon(StandIns.tutoring().baseUrl() + "files/card.jpg", "My card", "Share");
        // The started intent carries the share intent in EXTRA_INTENT, as a chooser does.
        Intent image = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("tutoring.app.provider", stream.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            // A width of 60 shows the downloaded bytes were stored and read back through the
            // provider intact.
            assertEquals(60, BitmapFactory.decodeStream(in).getWidth());
        }
    }

    @Test
    public void aVoiceRecordingIsRecordedAndPlayedBack() throws Exception {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Collects the shadow of every MediaPlayer the app creates, so the playback state can be
        // checked later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Granted beforehand, so startRecorder runs with the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.startRecorder();
        String recording = RecordingTool.getRealRecordingPath(RecordTool.RECORDING_NAME + ".m4a");
        // what the microphone gave; the recorder is the platform's
        Files.write(new File(recording).toPath(), new byte[]{4, 5, 6});
        page.stopRecorder();
        // Runs work that stopRecorder posted to the main looper before the upload starts.
        shadowOf(getMainLooper()).idle();
        // converted to the mp3 a page uploads
        page.uploadRecordingFile(RecordTool.RECORDING_NAME, "done(3)");
        // The callback text passed in comes back to the page as javascript:done(3) once the upload
        // finishes.
        StandIns.await(() -> "javascript:done(3)".equals(loaded(main)));
        String stored = StandIns.tutoring().callsOf("upload_recording").get(0).get("file");
        // The stored upload has the three bytes written above.
        assertEquals(3, StandIns.tutoring().uploads.get(stored).length);
        // ShadowMediaPlayer needs media info for a data source before a player can use it; this
        // gives 2000 ms of duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(2000, 0));
        page.startPlayer();
        shadowOf(getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        page.stopPlayer();
        shadowOf(getMainLooper()).idle();
        // END follows from stopPlayer releasing the first player the app created.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    /** A file host that sends half of each file and holds the rest until released. */
    static HttpServer slowHost(CountDownLatch requested, CountDownLatch release) throws Exception {
        // Port 0 lets the system pick a free loopback port, which the test reads back from
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // 100,000 zero bytes, so the first write sends 50,000 and the client sees half the
            // declared length.
            byte[] body = new byte[100_000];
            // Counted down before any bytes go out, so the test knows the request arrived even
            // when no progress is reported.
            requested.countDown();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                // Waits at most ten seconds, then sends the second half regardless, so the handler
                // thread always ends.
                release.await(10, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        return server;
    }

    @Test
    public void cancellingADownloadStopsItsChainAtAnyStepAndTellsThePage() throws Exception {
        String files = StandIns.tutoring().baseUrl() + "files/";
        StandIns.tutoring().files.put("401.smi", "<SAMI></SAMI>".getBytes());
        StandIns.tutoring().files.put("401.mp4", new byte[1000]);
        for (String slowStep : new String[]{"video", "subtitle"}) {
            CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
            HttpServer slow = slowHost(requested, release);
            // Replaces the last loaded URL, so this round's awaits cannot match the previous
            // round's callbacks.
            main.getWebView().loadUrl("about:blank");
            String slowFile = "http://127.0.0.1:" + slow.getAddress().getPort() + "/401";
            try {
                boolean slowVideo = slowStep.equals("video");
                // Arguments are the preview id, the video URL, the subtitle URL and the page
                // callback's name.
                page.downloadSemPreview("401", slowVideo ? slowFile : files + "401.mp4", slowVideo ? files + "401.smi" : slowFile, "onProgress");
                // A stalled video reports 50 once 50,000 of its 100,000 bytes arrived; a stalled
                // subtitle is awaited by its request alone.
                if (slowVideo) StandIns.await(() -> "javascript:onProgress('401',50)".equals(loaded(main)));
                else assertTrue(requested.await(10, TimeUnit.SECONDS));
                page.cancelDownloadSem();
                // Lets the slow host finish its response after the cancel, so the chain must stop
                // on its own.
                release.countDown();
                // -99 is the value the page expects when a download is cancelled.
                StandIns.await(() -> "javascript:onProgress('401',-99)".equals(loaded(main)));
                // Runs main-looper work delayed up to half a second, so any late cleanup or
                // callback lands before the checks.
                shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
                assertEquals(slowStep, 0, page.isAvailableSemPreview("401"));
                // The cache folder "sem" must hold no partial video or subtitle after either
                // round.
                assertEquals(slowStep, 0, new File(app.getCacheDir(), "sem").listFiles().length);
            } finally {
                // Stops at once, dropping the stalled exchange if it is still open.
                slow.stop(0);
            }
        }
    }

    @Test
    public void launchAndPageEventsReachTheAnalyticsAndAdTrackers() {
        // These first lines were logged during the launch in setUp, before any page event.
        assertTrue(ShadowLog.getLogsForTag("AdWordsConversion").get(0).msg.startsWith("conversion 877837526 ve7BCIvinnQQ1vnKogM 1.00"));
        assertEquals("app activated: tutoring.app", ShadowLog.getLogsForTag("AppEventsLogger").get(0).msg);
        page.sendScreenNameToGA("home");
        page.sendEventToAF("join", "c1", "lesson", "trial", "u1", "p1");
        page.sendJoinEventToFA("u1");
        page.sendFirstLessonEventToFA("u1");
        page.sendPurchaseEventToFA("10 lessons", 99000);
        page.sendJoinEventToKA();
        page.sendFirstLessonEventToKA();
        page.sendPurchaseEventToKA(3, 99000);
        // Each bridge call logs one line under its own tag; the per-tag lists keep call order, so
        // index 0 is the first event.
        assertEquals("screen home", ShadowLog.getLogsForTag("GA").get(0).msg);
        assertEquals("event join c1 lesson trial u1 p1", ShadowLog.getLogsForTag("AF").get(0).msg);
        List<ShadowLog.LogItem> firebase = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertTrue(firebase.get(0).msg.startsWith("event sign_up"));
        assertTrue(firebase.get(1).msg.startsWith("event tutorial_complete"));
        // The message argument shows the logged text if the prefix does not match.
        assertTrue(firebase.get(2).msg, firebase.get(2).msg.startsWith("event ecommerce_purchase"));
        List<ShadowLog.LogItem> kakao = ShadowLog.getLogsForTag("KakaoAdTracker");
        assertEquals("CompleteRegistration Subscriber", kakao.get(0).msg);
        assertEquals("ViewCart first_lesson", kakao.get(1).msg);
        assertEquals("Purchase first_paymentUser", kakao.get(2).msg);
    }
}
