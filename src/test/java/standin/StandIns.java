package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.Provider;
import java.security.Security;
import java.util.function.BooleanSupplier;

/**
 * Starts each stand-in server once per test run on 127.0.0.1 and points the app's setting at it; waits for the
 * app's threads while running the main looper, which Robolectric keeps paused.
 */
public final class StandIns {
	private static CmsServer sCms;
	private static CheckPage sCheckPage;
	private static TutoringServer sTutoring;
	private static SignalServer sSignal;
	private static String sSignalRest, sSignalWss;

	private StandIns() {
	}

	/**
	 * A device has its CA store, and with it CmsClient's pooled connections that the screens' loaders share;
	 * the JVM has none, so an empty key store takes its name (only plain HTTP to the stand-ins is used).
	 */
	static {
		if (Security.getProvider("DeviceCaStore") == null) {
			Provider provider = new Provider("DeviceCaStore", "1.0", "an empty AndroidCAStore") {
			};
			provider.put("KeyStore.AndroidCAStore", "sun.security.provider.JavaKeyStore$JKS");
			Security.addProvider(provider);
		}
	}

	/**
	 * The CMS stand-in; "cms.base" points CmsClient and NetworkManager at it (set on each call, as each Robolectric
	 * sandbox has its own server).
	 */
	public static synchronized CmsServer cms() {
		if (sCms == null) {
			try {
				sCms = new CmsServer(0);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		System.setProperty("cms.base", sCms.baseUrl());
		return sCms;
	}

	/** The identity check page's stand-in; "checkplus.url" points the age check's WebViewDialog at it. */
	public static synchronized CheckPage checkPage() {
		if (sCheckPage == null) {
			try {
				sCheckPage = new CheckPage(0);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		System.setProperty("checkplus.url", sCheckPage.url());
		return sCheckPage;
	}

	/** The tutoring web server stand-in; "tutoring.server.url" points TheApp at it. */
	public static synchronized TutoringServer tutoring() {
		try {
			if (sTutoring == null) sTutoring = new TutoringServer(0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.setProperty("tutoring.server.url", sTutoring.baseUrl());
		return sTutoring;
	}

	/** The lesson-call SDK's signalling stand-in; its settings and the tutoring app's "tutoring.signal.url" point at it. */
	public static synchronized SignalServer signal() {
		try {
			if (sSignal == null) {
				sSignal = SignalServer.start();
				sSignalRest = System.getProperty("remon.rest.url");
				sSignalWss = System.getProperty("remon.wss.url");
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.setProperty("remon.rest.url", sSignalRest);
		System.setProperty("remon.wss.url", sSignalWss);
		System.setProperty("tutoring.signal.url", sSignalRest.substring(0, sSignalRest.length() - "/rest/".length()));
		return sSignal;
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	public static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10_000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", done.getAsBoolean());
	}
}
