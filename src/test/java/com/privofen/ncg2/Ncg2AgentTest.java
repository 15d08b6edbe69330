/*
 * Runs Ncg2Agent and its local web server end to end under Robolectric, against an
 * NcgLicenceServer started once for the class. Before each test the agent is initialised and given
 * an HTTP callback that records each URL and turns the request into a GET through fetch. Its web
 * server gets a listener that records error and notification codes into events. Tests write plain
 * or header-carrying files into the app's files directory and check playback URLs, licence
 * results, thrown exceptions, server requests and recorded events. fetch leaves the response
 * status in the static lastStatus, so each status assertion refers to the most recent fetch.
 */
package com.privofen.ncg2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.garnodor.zendator.inka.InkaLibrary;
import com.privofen.ncg.jni.OnNcgLocalWebServerListener;
import com.privofen.ncg.jni.Util;
import com.privofen.ncg.server.NcgLicenceServer;
import com.privofen.ncg.zip.NcgZipArchive;
import com.privofen.ncg.zip.NcgZipCore;
import com.privofen.ncg.zip.NcgZipException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The DRM agent as the app starts it (init with the install's ID, the app's HTTP callback, logs on),
 * against the stand-in core and the licence / secure-time stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class Ncg2AgentTest {
	/**
	 * Shared by all tests; started before the first and stopped after the last.
	 */
	private static NcgLicenceServer server;

	private Context context;
	private Ncg2Agent agent;
	private Ncg2LocalWebServer webServer;
	/**
	 * Synchronized lists, so listener and callback calls may append from threads other than the
	 * test's.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> callbackUrls = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the server pick a free port. The secure-time URL is published as a system
		// property before any test runs.
		server = new NcgLicenceServer(0).start();
		System.setProperty("ncg.secureTimeServerUrl", server.secureTimeUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void startAgent() throws Exception {
		context = RuntimeEnvironment.getApplication();
		agent = Ncg2SdkFactory.getNcgAgentInstance();
		agent.init(context, Ncg2Agent.OfflineSupportPolicy.OfflineSupport, InkaLibrary.getDeviceID(context));
		agent.setHttpRequestCallback(new Ncg2Agent.HttpRequestCallback() {
			@Override
			public String sendRequest(String url, String body) throws Ncg2Agent.NcgHttpRequestException {
				// The body becomes a query string, so each licence request reaches the server as a
				// GET; an empty body adds no question mark.
				return new String(get(url + (body.isEmpty() ? "" : "?" + body), null), StandardCharsets.UTF_8);
			}

			@Override
			public byte[] sendRequestResponseBytes(String url, String body) throws Ncg2Agent.NcgHttpRequestException {
				// The body is dropped here and only the URL is fetched.
				return get(url, null);
			}

			@Override
			public byte[] sendRequest(String url, String body, int range, int length) throws Ncg2Agent.NcgHttpRequestException {
				// The range is inclusive: range 100 with length 10 gives bytes=100-109.
				return get(url, "bytes=" + range + "-" + (range + length - 1));
			}

			private byte[] get(String url, String range) throws Ncg2Agent.NcgHttpRequestException {
				// The URL is recorded before fetching, so failing requests are listed too. An
				// IOException becomes NcgHttpRequestException with code -1.
				callbackUrls.add(url);
				try {
					return fetch(url, range);
				} catch (IOException e) {
					throw new Ncg2Agent.NcgHttpRequestException(-1, "", e.toString());
				}
			}
		});
		agent.enableLog();
		webServer = agent.getLocalWebServer();
		// Cookie checking is off so that fetch, which sends no cookie, is served.
		webServer.setCookieChecking(false);
		webServer.setWebServerListener(new Ncg2LocalWebServer.WebServerListener() {
			@Override
			public void onError(int code, String message) {
				events.add("error " + code);
			}

			@Override
			public void onNotification(int code, String message) {
				events.add("notification " + code);
			}

			@Override
			public PlayerState onCheckPlayerStatus(String url) {
				return PlayerState.ReadyToPlay;
			}
		});
	}

	/**
	 * Status of the most recent fetch. It is static and unsynchronized, so it is only meaningful
	 * right after a fetch on the test thread.
	 */
	private static int lastStatus;

	private static byte[] fetch(String url, String range) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (range != null) {
			connection.setRequestProperty("Range", range);
		}
		lastStatus = connection.getResponseCode();
		// Statuses of 400 and above are read from the error stream. That stream may be null, in
		// which case an empty body is returned rather than an exception.
		try (InputStream in = lastStatus < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
					out.write(buffer, 0, read);
				}
			}
			return out.toByteArray();
		}
	}

	private File file(String name, byte[] content) throws IOException {
		// Written into the app's files directory; an existing file of the same name is
		// overwritten.
		File file = new File(context.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
		return file;
	}

	/**
	 * ISO-8859-1 maps each character to one byte, so the header bytes match the text exactly.
	 * sdcardBound puts sdcard into the encryption binding attribute; otherwise the attribute is
	 * empty.
	 */
	private static byte[] protectedContent(String licenceUrl, boolean sdcardBound) {
		return ("NCGFILE_HEADER<header><cid>CID-7</cid><sid>ABC</sid><url>" + licenceUrl + "</url><source>studio</source>"
				+ "<packdate>2016-11-17</packdate><encryption binding=\"" + (sdcardBound ? "sdcard" : "") + "\"/></header>movie bytes")
				.getBytes(StandardCharsets.ISO_8859_1);
	}

	private File protectedFile(boolean sdcardBound) throws IOException {
		// Always writes movie.mp4, so a later call replaces an earlier file at the same path.
		return file("movie.mp4", protectedContent(server.baseUrl() + "/licence", sdcardBound));
	}

	// The agent starts; a plain file is served back byte for byte, with Range;
	// clearing the URLs stops it and the client's listener hears of it.
	@Test
	public void agentStartsAndServesAPlainFileForPlayback() throws Exception {
		assertTrue(agent.isInitialized());
		byte[] content = new byte[200000];
		// Seed 1 makes the 200,000 bytes the same on every run.
		new Random(1).nextBytes(content);
		File plain = file("lesson.smi", content);

		String url = webServer.addLocalFilePathForPlayback(plain.getAbsolutePath(), plain.length());

		// The URL is passed as the failure message, so a URL of the wrong form is shown.
		assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("/lesson.smi"));
		assertArrayEquals(content, fetch(url, null));
		// bytes=100-109 asks for 10 bytes. The 206 Partial Content answer must equal
		// copyOfRange(100, 110), whose end index is exclusive.
		byte[] part = fetch(url, "bytes=100-109");
		assertEquals(206, lastStatus);
		assertArrayEquals(java.util.Arrays.copyOfRange(content, 100, 110), part);

		webServer.clearPlaybackUrls();
		fetch(url, null);
		assertEquals(404, lastStatus);
		// A single-element list also proves that no other event was recorded.
		assertEquals(Collections.singletonList("error " + Ncg2LocalWebServer.WebServerListener.LWS_ERROR_INVALID_PARAMETER_ERROR), events);
	}

	// A protected file is told apart, has no licence, and the licence server
	// (asked through the app's callback) refuses one, so it is not played.
	@Test
	public void protectedFileIsRefusedALicenceAndNotPlayed() throws Exception {
		File movie = protectedFile(false);
		assertTrue(agent.isNcgContent(movie.getAbsolutePath()));
		// A three-byte plain file is not taken for NCG content.
		assertFalse(agent.isNcgContent(file("plain.mp4", new byte[] { 1, 2, 3 }).getAbsolutePath()));
		assertEquals(Ncg2Agent.LicenseValidation.NotExistLicense, agent.checkLicenseValid(movie.getAbsolutePath()));

		try {
			agent.acquireLicenseByPath(movie.getAbsolutePath(), InkaLibrary.getUserID(context), "order-1");
			fail();
		} catch (Ncg2ServerResponseErrorException e) {
			assertEquals(NcgLicenceServer.RESULT_LICENSE_REFUSED, e.getServerErrorCode());
		}
		// The sid ABC reaches the server as ABC%3C, the URL-encoded form of ABC<; userid, oid and
		// appid come from the call arguments and the package name.
		assertTrue(callbackUrls.contains(server.baseUrl() + "/licence?" + "cid=CID-7&sid=ABC%3C&userid="
				+ InkaLibrary.getUserID(context) + "&oid=order-1&appid=" + context.getPackageName() + "&temporary=false"));
		// A refused request stores nothing, so the licence is still missing.
		assertEquals(Ncg2Agent.LicenseValidation.NotExistLicense, agent.checkLicenseValid(movie.getAbsolutePath()));

		try {
			// Adding a protected file without a licence throws instead of returning a URL, and the
			// exception names the content id.
			webServer.addLocalFilePathForPlayback(movie.getAbsolutePath(), movie.length());
			fail();
		} catch (Ncg2InvalidLicenseException e) {
			assertEquals("CID-7", e.getContentID());
		}
	}

	@Test
	public void unreachableLicenceServerIsANetworkError() throws Exception {
		// Nothing listens on port 1 of the loopback address. The callback's IOException therefore
		// surfaces as Ncg2HttpException, carrying the licence URL without its query.
		File movie = file("far.mp4", protectedContent("http://127.0.0.1:1/licence", false));
		try {
			agent.acquireLicenseByPath(movie.getAbsolutePath(), "user", "order-1");
			fail();
		} catch (Ncg2HttpException e) {
			assertEquals("http://127.0.0.1:1/licence", e.getUrl());
		}
	}

	// The secure-time server refuses the app ID.
	@Test
	public void secureClockRefusesTheAppId() throws Exception {
		try {
			agent.updateSecureTime();
			fail();
		} catch (Ncg2NotAuthorizedAppID e) {
			assertEquals(0xF0000702, e.getNativeErrorCode());
		}
		// The server logs each request as method, path and query, so the secure-time call is
		// matched in that form.
		assertTrue(server.requests().contains("GET " + NcgLicenceServer.SECURE_TIME_PATH + " appid=" + context.getPackageName() + "&policy=2&limit=0"));
	}

	// The header's tags; a 3-character sid gets "<"; no licence, no details.
	@Test
	public void headerIsParsed() throws Exception {
		// protectedFile(true) binds the content to the SD card; the later protectedFile(false)
		// rewrites movie.mp4 for the licence-info check.
		Ncg2Agent.HeaderInformation header = agent.getHeaderInfo(protectedFile(true).getAbsolutePath());
		assertEquals("CID-7", header.contentID);
		assertEquals("ABC<", header.siteID);
		assertEquals(server.baseUrl() + "/licence", header.acquisitionURL);
		assertEquals("studio", header.serviceProvider);
		assertEquals("2016-11-17", header.packageDate);
		assertEquals("sdcard", header.binding);
		assertEquals(Ncg2Agent.LicenseValidation.NotExistLicense, agent.getLicenseInfo(protectedFile(false).getAbsolutePath()).licenseValidation);

		// Only a tag named exactly response matches, so responses is skipped and 7 is read. A
		// missing attribute or an unclosed tag gives an empty string, not null.
		assertEquals("7", Util.parserAttr("<responses x='1'/><response result='7' message=\"no\">", "response", "result"));
		assertEquals("", Util.parserAttr("<response message=\"no\">", "response", "result"));
		assertEquals("", Util.parserTag("<cid>open", "cid"));
	}

	// The init codes: a licence DB changed outside the core, or garbled, stops init;
	// the app removes the DB and starts again.
	@Test
	public void modifiedOrCorruptLicenceDbStopsInitUntilRemoved() throws Exception {
		String deviceId = InkaLibrary.getDeviceID(context);
		// A record in the expected layout raises the modified-DB exception, while unreadable text
		// raises the corrupt one. In either case removeRODBFile must run before init succeeds.
		file("ncg_ro.db", "NCGRO1\t0\nCID-7\tABC\t0\t0\t-1\t-1\tfalse\t1,0,0,0,0,1,0,1\n".getBytes(StandardCharsets.UTF_8));
		try {
			agent.init(context, Ncg2Agent.OfflineSupportPolicy.OfflineSupport, deviceId);
			fail();
		} catch (Ncg2ModifiedDBFileInoException e) {
			agent.removeRODBFile(context);
		}
		agent.init(context, Ncg2Agent.OfflineSupportPolicy.OfflineSupport, deviceId);

		file("ncg_ro.db", "garbage".getBytes(StandardCharsets.UTF_8));
		try {
			agent.init(context, Ncg2Agent.OfflineSupportPolicy.OfflineSupport, deviceId);
			fail();
		} catch (Ncg2CorruptRODBException e) {
			agent.removeRODBFile(context);
		}
		agent.init(context, Ncg2Agent.OfflineSupportPolicy.OfflineSupport, deviceId);
		// Removing the DB also dropped the CID-7 record, so no licence is found.
		assertEquals(Ncg2Agent.LicenseValidation.NotExistLicense, agent.checkLicenseValid(protectedFile(false).getAbsolutePath()));
	}

	// Reading a protected file needs a licence; SD-card-bound content needs its card.
	@Test
	public void protectedFileIsNotReadWithoutLicenceOrCard() throws Exception {
		File movie = protectedFile(false);
		try {
			agent.createNcgFile().open(movie.getAbsolutePath());
			fail();
		} catch (Ncg2InvalidLicenseException e) {
			// The exception carries the path that was opened.
			assertEquals(movie.getAbsolutePath(), e.getPath());
		}
		try {
			agent.createNcgFile().open(file("plain.mp4", new byte[] { 1 }).getAbsolutePath());
			fail();
		} catch (Ncg2InvalidNcgFileException expected) {
		}
		try {
			// This card-bound file has no licence either, yet the card mismatch is what is thrown,
			// so the card is checked before the licence. The call also rewrote movie.mp4 as
			// card-bound content.
			agent.createNcgFile().open(protectedFile(true).getAbsolutePath());
			fail();
		} catch (SdcardIdNotMatchedException expected) {
		}
		try {
			// movie now points at the rewritten, card-bound file, so binding it also fails on the
			// card.
			agent.addSdcardBindingLicense(movie.getAbsolutePath());
			fail();
		} catch (SdcardIdNotMatchedException expected) {
		}
	}

	@Test
	public void customChannelRequestIsAnsweredByTheServer() throws Exception {
		try {
			agent.sendCustomChannelRequest(server.baseUrl() + "/channel", "cid=CID-7");
			fail();
		} catch (Ncg2ServerResponseErrorException e) {
			// The channel endpoint's result code comes back inside the exception.
			assertEquals(NcgLicenceServer.RESULT_INVALID_REQUEST, e.getServerErrorCode());
		}
	}

	// An installed recorder makes the check say so (unless the app turned the watch
	// off); installing one while protected content plays stops it.
	@Test
	public void screenRecorderIsWatched() throws Exception {
		PackageInfo recorder = new PackageInfo();
		recorder.packageName = "com.nll.screenrecorder";
		recorder.applicationInfo = new ApplicationInfo();
		recorder.applicationInfo.packageName = recorder.packageName;
		recorder.applicationInfo.nonLocalizedLabel = "Recorder";
		// Robolectric's package manager now lists the recorder as installed.
		shadowOf(context.getPackageManager()).installPackage(recorder);
		String movie = protectedFile(false).getAbsolutePath();

		Ncg2Agent.LicenseValidation validation = agent.checkLicenseValid(movie);
		assertEquals(Ncg2Agent.LicenseValidation.ScreenRecorderDetected, validation);
		// The detected package name is handed back in the validation's extra data.
		assertEquals("com.nll.screenrecorder", validation.getExtraData().get("AppPackageName"));
		agent.enableScreenRecorderDetecting(false);
		assertEquals(Ncg2Agent.LicenseValidation.NotExistLicense, agent.checkLicenseValid(movie));
		// The watch is turned back on so the setting does not carry into later tests.
		agent.enableScreenRecorderDetecting(true);

		// ScreenRecorderDetector has its own switch. With it on, a package-added broadcast for the
		// recorder reaches the listener as a notification.
		ScreenRecorderDetector.enableScreenRecorderDetecting(true);
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.nll.screenrecorder")));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(events.toString(), events.contains("notification " + Ncg2LocalWebServer.WebServerListener.LWS_NOTIFY_SCREEN_RECORDER_DETECTED));
	}

	// The core's trial time-out shows the SDK's dialog and stops playback.
	@Test
	public void trialTimeoutShowsADialogAndStopsPlayback() throws Exception {
		File plain = file("lesson.smi", "text".getBytes(StandardCharsets.UTF_8));
		String url = webServer.addLocalFilePathForPlayback(plain.getAbsolutePath(), plain.length());

		// The error is raised directly through the statically registered listener, the way the
		// core would raise it.
		OnNcgLocalWebServerListener.mRegisteredListener.onError(Ncg2LocalWebServer.WebServerListener.LWS_ERROR_TRIAL_TIME_OUT, "trial");
		// Idling runs the dialog and listener work posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(Collections.singletonList("error " + Ncg2LocalWebServer.WebServerListener.LWS_ERROR_TRIAL_TIME_OUT), events);
		// Playback URLs are gone after the time-out, so the earlier URL now gives 404.
		fetch(url, null);
		assertEquals(404, lastStatus);
	}

	// With the HDMI watch on, a connected display stops playback.
	@Test
	public void hdmiConnectionStopsPlayback() throws Exception {
		File plain = file("lesson.smi", "text".getBytes(StandardCharsets.UTF_8));
		String url = webServer.addLocalFilePathForPlayback(plain.getAbsolutePath(), plain.length());
		HdmiDetector.getInstance().enableHdmiDetecting(true);

		// An HDMI_PLUGGED broadcast with state true reports a connected display.
		context.sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(events.toString(), events.contains("notification " + Ncg2LocalWebServer.WebServerListener.LWS_NOTIFY_HDMI_DETECTED));
		fetch(url, null);
		assertEquals(404, lastStatus);
		// HdmiDetector is reached through getInstance, so the watch is switched off and an unplug
		// is sent to leave its state as it was before this test.
		HdmiDetector.getInstance().enableHdmiDetecting(false);
		context.sendBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", false));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Without an ID from the app, the agent settles one and keeps it.
	@Test
	public void deviceIdIsSettledAndKept() throws Exception {
		agent.init(context, Ncg2Agent.OfflineSupportPolicy.OfflineSupport, null);
		String deviceId = agent.getSecureDeviceID();
		// 36 characters is the length of a hyphenated UUID string. The second init with null must
		// return the same ID, so the ID is kept rather than made anew.
		assertEquals(36, deviceId.length());
		agent.init(context, Ncg2Agent.OfflineSupportPolicy.OfflineSupport, null);
		assertEquals(deviceId, agent.getSecureDeviceID());
		assertTrue(InkaLibrary.getDeviceID(context).contains("google"));
	}

	// A plain entry of a zip archive is read; a protected one needs a licence.
	@Test
	public void zipEntriesAreReadThroughTheCore() throws Exception {
		File zip = new File(context.getFilesDir(), "pack.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("words.txt"));
			out.write("hello words".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("movie.mp4"));
			out.write(protectedContent(server.baseUrl() + "/licence", false));
		}
		NcgZipCore core = new NcgZipCore();
		// The zip core is initialised from the agent's core context and secure device ID, with
		// policy and partner passed as plain strings.
		core.initNcgCore(agent.getNcgCoreContext(), "policy", "partner", agent.getSecureDeviceID());
		NcgZipArchive archive = new NcgZipArchive(core);
		archive.open(zip.getAbsolutePath());

		try (InputStream in = archive.findEntry("words.txt").getInputStream()) {
			assertEquals("hello words", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// A name not in the archive gives null rather than an exception.
		assertNull(archive.findEntry("missing.txt"));
		try {
			// The protected entry is found, but opening it without a licence throws.
			archive.findEntry("movie.mp4").getInputStream();
			fail();
		} catch (NcgZipException expected) {
		}
		archive.close();
	}

	// An HLS playlist whose key file is an NCG header is protected content.
	@Test
	public void hlsKeyFileMakesAStreamProtected() throws Exception {
		// the content host: the playlist and its key file
		com.sun.net.httpserver.HttpServer host = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		final byte[] key = protectedContent(server.baseUrl() + "/licence", false);
		final byte[] playlist = "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"stream.key\"\n#EXTINF:10,\nseg0.ts\n".getBytes(StandardCharsets.UTF_8);
		// and a master playlist (CRLF lines) whose stream, in a sub-directory, has its key beside it
		final java.util.Map<String, byte[]> files = new java.util.HashMap<>();
		files.put("/hls/stream.m3u8", playlist);
		files.put("/hls/stream.key", key);
		files.put("/live/master.m3u8", "#EXTM3U\r\n#EXT-X-STREAM-INF:BANDWIDTH=1\r\nlow/index.m3u8\r\n".getBytes(StandardCharsets.UTF_8));
		files.put("/live/low/index.m3u8", playlist);
		files.put("/live/low/stream.key", key);
		// Serves the map by request path. An unknown path gets 404 with length -1, which
		// HttpServer sends with no body.
		host.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		host.start();
		try {
			String playlistUrl = "http://127.0.0.1:" + host.getAddress().getPort() + "/hls/stream.m3u8";
			assertTrue(agent.isNcgContent(playlistUrl));
			assertEquals(Ncg2Agent.LicenseValidation.NotExistLicense, agent.checkLicenseValid(playlistUrl));
			// stream.key, resolved against the playlist's directory, was fetched through the app's
			// callback.
			assertTrue(callbackUrls.contains("http://127.0.0.1:" + host.getAddress().getPort() + "/hls/stream.key"));
			// The master playlist's CRLF line low/index.m3u8 resolves under /live/low/, and that
			// playlist's key resolves to /live/low/stream.key.
			assertTrue(agent.isNcgContent("http://127.0.0.1:" + host.getAddress().getPort() + "/live/master.m3u8"));
		} finally {
			// Stopping with delay 0 frees the port at once, even when an assertion failed.
			host.stop(0);
		}
	}

	// Release stops the server (its port may be taken again at once, by another
	// process's server, which does not know the URL).
	@Test
	public void releaseStopsTheAgent() throws Exception {
		File plain = file("lesson.smi", "text".getBytes(StandardCharsets.UTF_8));
		String url = webServer.addLocalFilePathForPlayback(plain.getAbsolutePath(), plain.length());
		// release also stops the local web server, so the earlier URL must stop being served.
		agent.release();
		assertFalse(agent.isInitialized());
		// the port may stay reachable for a moment while the server's socket closes
		long end = System.currentTimeMillis() + 2000;
		try {
			do {
				fetch(url, null);
				Thread.sleep(50);
			} while (lastStatus != 404 && System.currentTimeMillis() < end);
			assertEquals(404, lastStatus);
		} catch (IOException expected) {
		}
	}
}
