/*
 * Drives MainActivity's JavascriptInterfaceImpl the way the web page would, then checks what
 * follows: the next activity intent started, the javascript: URL last loaded into the web view, or
 * the requests recorded by the object from StandIns.tutoring(). That object records calls by
 * endpoint through callsOf, serves bytes from its files map and keeps received uploads in its
 * uploads map. Each test gets a fresh MainActivity from setUp with the session key cleared, and
 * tearDown finishes whatever MainActivity the static getter still returns. Asynchronous work is
 * waited for either by idling the main looper or by StandIns.await polling a condition.
 * MediaStoreRows gives the camera test just enough of a media store to insert a row and read back
 * a file path.
 */
package tutoring.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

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
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIns;
import tutoring.app.activity.ChargeByUPlusActivity;
import tutoring.app.activity.ChatActivity;
import tutoring.app.activity.MainActivity;
import tutoring.app.common.Session;
import tutoring.app.common.TheApp;
import tutoring.app.rtc.RecordingTool;
import tutoring.app.webview.CustomWebViewActivity;
import tutoring.app.webview.JavascriptInterfaceImpl;

/** A page's other calls on the bridge: sign-in, sharing, chat, goods, recordings, offline videos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AttachedWebViewShadow.class)
public class TutoringPageTest {
    TheApp app;
    MainActivity main;
    /**
     * The bridge object the page's JavaScript calls, taken from the activity whose web view its
     * callbacks are loaded into.
     */
    JavascriptInterfaceImpl page;

    @BeforeClass
    public static void servers() {
        // Called once before any test, ahead of the first MainActivity build in setUp.
        StandIns.tutoring();
    }

    @Before
    public void setUp() {
        app = (TheApp) RuntimeEnvironment.getApplication();
        // Starts each test without a session key, whatever an earlier test in the same process
        // set.
        Session.setNonPersistent("key", null);
        // setup() runs the activity through create, start and resume, so the web view and the
        // bridge exist before a test calls it.
        main = Robolectric.buildActivity(MainActivity.class, Start.launcher(app)).setup().get();
        page = main.javascriptInterfaceImpl;
    }

    @After
    public void tearDown() {
        // The activity is reachable through a static getter, so it is finished here rather than
        // left behind for the next test.
        if (MainActivity.getSigleton() != null) MainActivity.getSigleton().finish();
    }

    /**
     * The URL most recently passed to loadUrl on the main web view; callbacks to the page arrive
     * as javascript: URLs, so their arguments are read from here.
     */
    String loaded() {
        return shadowOf(main.getWebView()).getLastLoadedUrl();
    }

    /**
     * Removes and returns the next started activity intent, so each intent can be read only once
     * and tests keep the result in a local.
     */
    Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void signInAnswersThePageAndLaterResultsGoBackToTheirOwnBranches() {
        page.loginByGoogle();
        Intent signIn = next();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.getAction());
        // The result is delivered with the same intent that was started, which routes it to the
        // Google branch; id, token and email must come back in the callback JSON in that order,
        // with result 1 for RESULT_OK.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("id", "g-1").putExtra("token", "t-1").putExtra("email", "kim@example.org"));
        assertEquals("javascript:C.NativeTool.loginBySnsCallbackFromNative({\"sns\":\"google\",\"result\":1,\"id\":\"g-1\",\"token\":\"t-1\",\"email\":\"kim@example.org\"})", loaded());
        // After a result the SNS manager is released, and the Kakao sign-in below still works
        // afterwards.
        assertEquals(null, main.snsManager);

        page.loginByKakao();
        // A cancelled Kakao sign-in with null data still answers the page, with result 0 and no id
        // fields.
        shadowOf(main).receiveResult(next(), Activity.RESULT_CANCELED, null);
        assertEquals("javascript:C.NativeTool.loginBySnsCallbackFromNative({\"sns\":\"kakao\",\"result\":0})", loaded());
    }

    @Test
    public void aPageSharesTextAndALinkOnFacebook() {
        // Common sharing goes through a system chooser, so the shared text is read from the inner
        // intent under EXTRA_INTENT, not from the chooser itself.
        page.shareViaCommon("Learn with me", "Share");
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Learn with me", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The link comes first and the quote second; the two trailing arguments are passed empty
        // and are not checked.
        page.shareViaFacebookFromWebView("https://learning-app.example/t/1", "My tutor", "", "");
        Intent share = next();
        assertEquals(ShareDialog.ACTION_SHARE, share.getAction());
        assertEquals("My tutor", share.getStringExtra("quote"));
    }

    @Test
    public void aPageOpensAChatRoomWithATutorAndTheGoodsOrder() {
        // Tutor index 31 becomes op_idx=31 as the first query parameter of chat.html; the trailing
        // & only shows that more parameters follow, and they are left unchecked.
        page.openChatWebView("31");
        Intent chat = next();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getStringExtra("url").startsWith(StandIns.tutoring().baseUrl() + "web/chat.html?op_idx=31&"));

        page.openGoodsOrder("g5");
        // create() alone is enough for ChargeByUPlusActivity to load its order page, which must
        // carry goods_id=g5 first.
        ChargeByUPlusActivity order = Robolectric.buildActivity(ChargeByUPlusActivity.class, next()).create().get();
        assertTrue(shadowOf(order.getWebView()).getLastLoadedUrl().startsWith(StandIns.tutoring().baseUrl() + "web/uplus_order.html?goods_id=g5&"));
    }

    @Test
    public void aRecordingIsUploadedWhenItExistsAndThePageIsToldEitherWay() throws Exception {
        // No answer1 recording has been written, yet the callback code is still loaded with a
        // javascript: prefix once the main looper drains.
        page.uploadRecordingFile("answer1", "done(1)");
        shadowOf(getMainLooper()).idle();
        assertEquals("javascript:done(1)", loaded());

        // The page passes the name without an extension; three bytes are written as answer2.mp3 at
        // RecordingTool's path, where the upload finds them.
        Files.write(new File(RecordingTool.getRealRecordingPath("answer2.mp3")).toPath(), new byte[]{1, 2, 3});
        page.uploadRecordingFile("answer2", "done(2)");
        // The upload finishes asynchronously, so StandIns.await polls until the callback URL is
        // loaded instead of idling once.
        StandIns.await(() -> "javascript:done(2)".equals(loaded()));
        // The server records the stored file name under the file field, and its uploads map gives
        // back the received bytes, 3 here.
        String stored = StandIns.tutoring().callsOf("upload_recording").get(0).get("file");
        assertEquals(3, StandIns.tutoring().uploads.get(stored).length);
    }

    @Test
    public void offlineVideosDownloadWithProgressAreListedAndDeleted() {
        String files = videoFiles();
        // Arguments are the content id, the video URL, two further file URLs (v.smi twice here)
        // and the name of the page's progress function.
        page.downloadSemContent("201", files + "v.mp4", files + "v.smi", files + "v.smi", "onProgress");
        // Done means the content is reported available as 1 and progress for id 201 has reached
        // 100, delivered as onProgress('201',100).
        StandIns.await(() -> page.isAvailableSemContent("201") == 1 && "javascript:onProgress('201',100)".equals(loaded()));
        page.downloadSemPreview("202", files + "v.mp4", files + "v.smi", "onProgress");
        StandIns.await(() -> page.isAvailableSemPreview("202") == 1);
        // Comparing parsed Gson trees ignores spacing but still checks array order: content 201
        // with isPreview 0, then preview 202 with isPreview 1.
        assertEquals(JsonParser.parseString("[{\"id\":\"201\",\"isPreview\":0},{\"id\":\"202\",\"isPreview\":1}]"),
                JsonParser.parseString(page.getSemAllContents()).getAsJsonObject().get("contents"));

        // Deleting one id leaves the other item in place, as the next two asserts check.
        page.delSemContent("201");
        assertEquals(0, page.isAvailableSemContent("201"));
        assertEquals(1, page.isAvailableSemPreview("202"));
        // After deleting everything the listing still has a contents array, now of size 0;
        // getAsJsonArray would otherwise give null and size() would throw.
        page.delSemAllContents();
        assertEquals(0, JsonParser.parseString(page.getSemAllContents()).getAsJsonObject().getAsJsonArray("contents").size());
    }

    @Test
    public void anOfflineVideoWithAFileMissingOnTheServerReportsAFailureAndIsNotListed() {
        String files = videoFiles();
        // The third URL names missing.exp, which the files map lacks, so this download cannot
        // complete.
        page.downloadSemContent("301", files + "v.mp4", files + "v.smi", files + "missing.exp", "onProgress");
        // Failure goes to the page through the same progress function, with -99 in place of a
        // percentage.
        StandIns.await(() -> "javascript:onProgress('301',-99)".equals(loaded()));
        // The failed item is not listed, even though its first two files were served.
        assertEquals(0, JsonParser.parseString(page.getSemAllContents()).getAsJsonObject().getAsJsonArray("contents").size());
    }

    /** Puts a video and its script on the tutoring stand-in and gives the folder's URL. */
    String videoFiles() {
        // A 300,000-byte zero-filled video and a minimal SAMI script, both served under files/.
        StandIns.tutoring().files.put("v.mp4", new byte[300_000]);
        StandIns.tutoring().files.put("v.smi", "<SAMI></SAMI>".getBytes());
        return StandIns.tutoring().baseUrl() + "files/";
    }

    /** A photo in the album. */
    File photo() throws Exception {
        File photo = new File(app.getCacheDir(), "photo.jpg");
        // A 40 by 30 solid blue bitmap saved as JPEG at quality 90 in the cache folder, so a
        // picker result points at a real image file.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // try-with-resources closes the stream before the file is returned, so whatever reads it
        // sees the whole JPEG.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo;
    }

    /** The platform's media store as far as a camera shot needs it: a row for a MIME type it knows, with its file. */
    public static final class MediaStoreRows extends ContentProvider {
        public boolean onCreate() { return true; }
        public Uri insert(Uri uri, ContentValues values) {
            String mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
            // Refuses a MIME type that MimeTypeMap does not know, so the test fails if the camera
            // code inserts a row with an unknown type.
            if (!MimeTypeMap.getSingleton().hasMimeType(mime)) throw new IllegalArgumentException("Unsupported MIME type " + mime);
            // Every accepted insert gives the same row: the given URI with /1 appended.
            return Uri.withAppendedPath(uri, "1");
        }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor rows = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
            // Every query answers one row whose DATA column is the path of shot.jpg in the cache
            // folder, whatever URI, projection or selection is asked for.
            rows.addRow(new Object[] { new File(getContext().getCacheDir(), "shot.jpg").getPath() });
            return rows;
        }
        /**
         * Type, delete and update return null or 0 and change nothing.
         */
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void takingAProfilePhotoHandsTheCameraAMediaStoreRow() {
        Robolectric.buildContentProvider(MediaStoreRows.class).create(MediaStore.AUTHORITY);
        // The photo permissions are granted up front so changeProfImg goes on to its chooser
        // dialog.
        shadowOf(app).grantPermissions(CustomWebViewActivity.PERMISSIONS_FOR_PHOTO_SELECTION);
        page.changeProfImg();
        // Item 0 of the dialog leads to the camera; item 1, used in the next test, leads to the
        // album.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertTrue(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().startsWith("content://media/"));
    }

    // Camera and crop in one test: FileProvider keeps its roots in a static, and each test has its own folders
    @Test
    public void aProfilePhotoIsCroppedAndUploadedAndAChatPhotoIsUploadedAndAppendedToTheRoom() throws Exception {
        // The FileProvider is created from the manifest entry for tutoring.app.provider, so its
        // paths follow the app's own configuration.
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager().resolveContentProvider("tutoring.app.provider", 0));
        shadowOf(app).grantPermissions(CustomWebViewActivity.PERMISSIONS_FOR_PHOTO_SELECTION);
        // This guest key must come back as the guest_key field of the profile image upload.
        Session.setPersistent("guest_key", "guest9");
        page.changeProfImg();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // A picked album photo leads straight to a crop request, which is read next.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop asks for an output 1000 pixels wide.
        assertEquals(1000, crop.getIntExtra("outputX", 0));
        // The crop result carries neither data nor extras, and the upload still follows.
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
        StandIns.await(() -> !StandIns.tutoring().callsOf("upload_prof_img").isEmpty());
        assertEquals("guest9", StandIns.tutoring().callsOf("upload_prof_img").get(0).get("guest_key"));
        String stored = StandIns.tutoring().callsOf("upload_prof_img").get(0).get("file");
        assertTrue(StandIns.tutoring().uploads.get(stored).length > 0);

        // The room for cs_idx=42 is fully set up so its web view and bridge exist.
        ChatActivity room = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("url", StandIns.tutoring().baseUrl() + "web/chat.html?cs_idx=42")).setup().get();
        // The room's bridge gets sendImgMsgFromWebView with cs_idx=42 through
        // TutoringAppTest.page; idling the looper afterwards lets its chooser dialog appear.
        TutoringAppTest.page(room.javascriptInterfaceImpl, "sendImgMsgFromWebView", "cs_idx=42");
        shadowOf(getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chatPick = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, chatPick.getAction());
        shadowOf(room).receiveResult(chatPick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        String upload = StandIns.tutoring().baseUrl() + "uploads/";
        // String.valueOf turns a not-yet-loaded null URL into "null" while polling; the callback's
        // first argument must be the uploaded image URL under uploads/.
        StandIns.await(() -> String.valueOf(shadowOf(room.getWebView()).getLastLoadedUrl()).startsWith("javascript:G.chatModule.appendMyImgMsgFromNative('" + upload));
        // The room number from cs_idx comes back as the bare number 42, the last argument.
        assertTrue(shadowOf(room.getWebView()).getLastLoadedUrl().endsWith("', 42)"));
    }
}
