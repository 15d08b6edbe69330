/*
 * Checks the app's start-up under GlobalApplication and the local helpers it uses: settings,
 * storage paths, the study database, fragment back handling and the date helper. Two tests cover
 * start-up, one through the Robolectric application and one through initFromSDK with a given id,
 * which also drives the Ncg2Agent HTTP callback against the CmsServer from StandIns. The other
 * tests work on the Settings, Storages and StudyDBPool singletons directly, and several of them
 * change Settings' user id, which the storage paths and recent lists depend on.
 */
package com.garnodor.zendator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static standin.StandIns.await;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.garnodor.zendator.db.StudyDBPool;
import com.garnodor.zendator.inka.InkaLibrary;
import com.garnodor.zendator.ui.tvseries.KeyExpressionListItem;
import com.garnodor.zendator.util.DateTimeUtil;
import com.privofen.ncg2.Ncg2Agent;
import com.privofen.ncg2.Ncg2SdkFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.CmsServer;
import standin.StandIns;

/** The module's start-up and its local parts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplication.class)
public class ModuleCoreTest {
	private CmsServer mCms;

	@Before
	public void setUp() {
		// The tests use its baseUrl for image and transport calls and read its requests log.
		mCms = StandIns.cms();
	}

	@Test
	public void startUpReadiesSettingsBillingAndImages() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The application named in @Config is the one GlobalApplication hands out as its global
		// context.
		assertEquals(app, GlobalApplication.getGlobalApplicationContext());
		// the device id is this install's, the DRM agent's, from the first call and after a device delete stores none;
		// the legacy-device purge at login keeps only ids naming a store
		String deviceId = Settings.getInstance().getDeviceId();
		assertEquals(InkaLibrary.getDeviceID(app), deviceId);
		assertTrue(deviceId.contains("google"));
		Settings.getInstance().setDeviceId(null);
		assertEquals(deviceId, Settings.getInstance().getDeviceId());
		// A non-null inventory answer for a product id shows the billing singleton was set up
		// during start-up.
		assertNotNull("billing is set up", com.garnodor.zendator.billing.GoogleBilling.getInstance().queryInventory("movie_101"));

		ImageView poster = new ImageView(app);
		// The image comes over HTTP from the server, so await gives the fetcher's worker and its
		// post to the main thread time to set the drawable.
		ImageLoader.getInstance().getPortraitPosterImageFetcher().loadImage(mCms.baseUrl() + "/img/101-poster.png", poster);
		await(() -> poster.getDrawable() != null);
	}

	@Test
	public void startUpFromTheTutoringAppReadiesTheDrmAgentAndItsTransport() throws Exception {
		GlobalApplication application = new GlobalApplication();
		// initFromSDK takes the host's context and an id; afterwards the Ncg2 agent reports itself
		// initialized.
		application.initFromSDK(RuntimeEnvironment.getApplication(), "tutor-7");
		assertTrue(Ncg2SdkFactory.getNcgAgentInstance().isInitialized());
		// The callback's overloads are tried in turn: a string request, a byte request, two ranged
		// requests and a failing one.
		Ncg2Agent.HttpRequestCallback http = application.mHttpRequestCallback;

		// The second argument travels as the query string, as the logged request line shows.
		assertTrue(http.sendRequest(mCms.baseUrl() + "/youtubelinks.json", "device_id=tutor-7").contains("guide"));
		assertTrue(mCms.requests.contains("GET /youtubelinks.json?device_id=tutor-7"));
		byte[] script = http.sendRequestResponseBytes(mCms.baseUrl() + "/media/101.smi", "");
		assertTrue(new String(script, "UTF-8").startsWith("<SAMI>"));
		// a range reaching past the file's end gives exactly the file
		assertArrayEquals(script, http.sendRequest(mCms.baseUrl() + "/media/101.smi", "", 0, 1 << 20));
		// With offset 0 and 16, the callback sends Range: bytes=0-16 and returns 16 bytes.
		byte[] head = http.sendRequest(mCms.baseUrl() + "/media/101.mp4", "", 0, 16);
		assertEquals(16, head.length);
		assertTrue(mCms.requests.contains("GET /media/101.mp4 Range: bytes=0-16"));
		// An unknown API path makes the callback throw NcgHttpRequestException instead of
		// returning a body.
		try {
			http.sendRequest(mCms.baseUrl() + "/api/v.1.0/app/data/nothing", "");
			fail();
		} catch (Ncg2Agent.NcgHttpRequestException expected) {
		}
	}

	@Test
	public void settingsKeepRecentlyPlayedPerUser() {
		Settings settings = Settings.getInstance();
		settings.setId("recent@example.com");
		// A one-element array lets the lambda set the flag, since captured locals must be
		// effectively final.
		boolean[] told = { false };
		settings.setOnRecentContentChangedListener(() -> told[0] = true);
		Settings.RecentContent content = new Settings.RecentContent();
		content.id = "101";
		content.title = "The Lighthouse Keeper";
		content.resumePos = "42";
		settings.setRecentlyPlayedContent(content);

		assertTrue(told[0]);
		assertEquals("The Lighthouse Keeper", settings.getRecenltyPlayedContents().get(0).title);
		// an empty last field (no company title) is kept too
		content.companyTitle = "";
		// Saving content with the same id again replaces the entry, so the list stays at one.
		settings.setRecentlyPlayedContent(content);
		assertEquals(1, settings.getRecenltyPlayedContents().size());
		assertEquals("", settings.getRecenltyPlayedContents().get(0).companyTitle);
		// Recent lists are kept per user id, so switching the id shows an empty list.
		settings.setId("other@example.com");
		assertTrue(settings.getRecenltyPlayedContents().isEmpty());
	}

	@Test
	public void storageSeparatesUsersFromSharedFiles() {
		// With no user id, storage is anonymous and the per-user paths, video and purchase info,
		// are null.
		Settings.getInstance().setId(null);
		assertTrue(Storages.isAnonymous());
		assertNull(Storages.getVideoContentPath("101"));
		assertNull(Storages.getPurchaseInfoFilePath());
		Settings.getInstance().setId("files@example.com");
		// Video files go under the user's id inside the app's external files directory, while key
		// scripts go under the shared anonymous folder.
		assertTrue(Storages.getVideoContentPath("101").endsWith(
				"/Android/data/com.garnodor.zendator2/files/files@example.com/contents/101.mp4"));
		assertTrue(Storages.getKeyScriptContentPath("101").contains("/files/anonymous/contents/"));
		assertTrue(Storages.isStorageMounted());
	}

	@Test
	public void studyDatabaseServesTheContentsSentences() {
		StudyDBPool study = StudyDBPool.getInstance(RuntimeEnvironment.getApplication());
		// Expressions are looked up by content id, sentences by fill id and by make id.
		List<KeyExpressionListItem> expressions = study.getKeyExpressionListItem("660");
		assertEquals(3, expressions.size());
		// Start times are in milliseconds; the first expression starts at 1000.
		assertEquals(1000, expressions.get(0).getStartTimeMillis());
		assertEquals(2, study.getSentencesFromFill(347).size());
		assertEquals(2, study.getSentencesFromMake(475).size());
		// An unknown make id gives null, not an empty list.
		assertNull(study.getSentencesFromMake(999));
	}

	@Test
	public void backPressPopsTheChildFragmentFirst() {
		// A plain FragmentActivity hosts the fragment, so only BaseFragment's own back handling is
		// under test.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		BaseFragment parent = new Screen();
		activity.getSupportFragmentManager().beginTransaction().add(parent, "parent").commitNow();
		// With nothing on the child back stack, onBackPressed returns false and leaves the press
		// to the activity.
		assertFalse(parent.onBackPressed());
		parent.getChildFragmentManager().beginTransaction().add(new Fragment(), "child").addToBackStack(null).commit();
		parent.getChildFragmentManager().executePendingTransactions();

		// With one child entry it returns true; the pop itself stays pending until
		// executePendingTransactions runs.
		assertTrue(parent.onBackPressed());
		parent.getChildFragmentManager().executePendingTransactions();
		assertEquals(0, parent.getChildFragmentManager().getBackStackEntryCount());
	}

	/**
	 * A concrete subclass with a public no-argument constructor, so the fragment manager can
	 * create and restore it.
	 */
	public static class Screen extends BaseFragment {
	}

	@Test
	public void shortDateIsToday() {
		// getShortDateString must match today as yyyyMMdd, eight digits with no separators.
		assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()), DateTimeUtil.getShortDateString());
	}
}
