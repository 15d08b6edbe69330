package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

/**
 * Starts each stand-in server once per test run on 127.0.0.1 and points the app's setting at it; waits for the
 * app's threads while running the main looper, which Robolectric keeps paused.
 */
public final class StandIns {
	private static CmsServer sCms;

	private StandIns() {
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
