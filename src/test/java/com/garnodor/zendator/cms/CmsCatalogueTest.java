/*
 * Checks CmsClient's read calls against the CMS server that StandIns.cms() supplies: paged and
 * filtered lists, movie and series details, FAQs, links, inquiry mail and attendance, and how
 * cmsUrl rewrites hosts. Before each test, setUp takes the server and the CmsClient singleton. The
 * server records the request lines and inquiries it receives, and the tests inspect them
 * afterwards. The help test signs in first through CmsAccountTest.signIn, because the recorded
 * inquiry is prefixed with the signed-in account's email. The last test clears the cms.base system
 * property and puts it back in finally, so the tests after it still reach the same server.
 */
package com.garnodor.zendator.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.cms.model.BestVideo;
import com.garnodor.zendator.cms.model.Episode;
import com.garnodor.zendator.cms.model.FAQ;
import com.garnodor.zendator.cms.model.Movie;
import com.garnodor.zendator.cms.model.MovieList;
import com.garnodor.zendator.cms.model.NewWorkList;
import com.garnodor.zendator.cms.model.PromoBanner;
import com.garnodor.zendator.cms.model.TvSeries;

import org.apache.http.NameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;

import standin.CmsServer;
import standin.StandIns;

/** Catalogue, details, help and attendance through CmsClient against the CMS stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplication.class)
public class CmsCatalogueTest {
	/**
	 * Server handle whose baseUrl, requests and inquiries the assertions read.
	 */
	private CmsServer mCms;
	private CmsClient mClient;

	@Before
	public void setUp() {
		mCms = StandIns.cms();
		mClient = CmsClient.getInstance();
	}

	@Test
	public void listsArePagedAndFiltered() {
		// Arguments (1, 1) return a single movie, but getTotalCount still reports 4, the size of
		// the whole list rather than of the page.
		MovieList page = mClient.getMovieList(1, 1);
		assertEquals(4, page.getTotalCount());
		assertEquals("Market Day", page.getMovieList().get(0).getTitle());
		// Media paths come back absolute, prefixed with the server's base URL.
		assertEquals(mCms.baseUrl() + "/media/102.mp4", page.getMovieList().get(0).getVideoUrl());

		NewWorkList works = mClient.getNewWorkList(0, 10);
		assertEquals(5, works.getTotalCount());
		// Index 4 is the last of the five new works and carries content type S.
		assertEquals("S", works.getNewWorkList().get(4).getContentType());
		assertEquals(2, mClient.getBBCList(0, 10).getNewWorkList().size());
		// A lower-case query still finds the title-cased movie.
		assertEquals("Night Train", mClient.getSearchList(0, 10, "night train").getNewWorkList().get(0).getTitle());
		assertEquals(1, mClient.getLevelList(0, 10, "HC").getTotalCount());
		assertEquals(2, mClient.getThemeContentList("t1").getNewWorkList().size());
		assertEquals(1, mClient.getTvSeriesList(0, 10).getTvSeriesList().size());

		List<PromoBanner> banners = mClient.getPromoBannerList();
		assertTrue(banners.get(0).isMovie());
		assertEquals(mCms.baseUrl() + "/img/101-wide.png", banners.get(0).getBannerImageUrl());
		List<BestVideo> bests = mClient.getBestContentList();
		assertEquals(5, bests.size());
	}

	@Test
	public void detailsCarryTheirFilesAndEpisodes() {
		Movie movie = mClient.getMovieWithDeviceId("101", "tutor-7");
		assertEquals("The Lighthouse Keeper", movie.getTitle());
		assertEquals(mCms.baseUrl() + "/media/101-expressions.smi", movie.getKeyExpressionUrl());
		// The device id and the verbose flag must both appear in the detail request's query
		// string, checked against the server's recorded request lines.
		assertTrue(mCms.requests.stream().anyMatch(r -> r.contains("/contents/101?device_id=tutor-7&verbose=true")));

		TvSeries series = mClient.getTvSeries("201");
		assertEquals(3, series.getEpisodes().size());
		// Each episode carries its series id as its season id, here 201.
		assertEquals("201", series.getEpisodes().get(1).getSeasonId());
		Episode episode = mClient.getEpisode("2012");
		assertEquals(2, episode.getEpisodeNumber());
		// getVideo returns an Episode or a Movie according to the id, so one call serves both
		// detail types.
		assertTrue(mClient.getVideo("2011") instanceof Episode);
		assertTrue(mClient.getVideo("103") instanceof Movie);
		// An unknown id yields null rather than an exception.
		assertNull(mClient.getMovie("999"));
	}

	@Test
	public void helpAndAttendance() {
		List<FAQ> faqs = mClient.getFAQs();
		assertEquals(3, faqs.size());
		// Category is numeric; the third FAQ has category 3.
		assertEquals(3, faqs.get(2).getCategory());
		List<NameValuePair> links = mClient.getYoutubeLinks();
		assertEquals("guide", links.get(1).getName());

		CmsAccountTest.signIn(mCms, "help@example.com");
		// The inquiry succeeds only after the sign-in above, and the server stores it prefixed
		// with the account's email.
		assertTrue(mClient.inquireEmail("Where are my downloads?"));
		assertTrue(mCms.inquiries.contains("help@example.com: Where are my downloads?"));
		// Attendance is marked for today and then read back for this month. The result must be
		// exactly one entry: today's day of month as a string.
		assertTrue(mClient.updateAttend());
		Calendar today = Calendar.getInstance();
		List<String> days = mClient.getAttend(String.valueOf(today.get(Calendar.YEAR)),
				String.valueOf(today.get(Calendar.MONTH) + 1));
		assertEquals(List.of(String.valueOf(today.get(Calendar.DAY_OF_MONTH))), days);
	}

	@Test
	public void requestsGoToTheHostTheirMethodNamesUnlessPointedAtOneServer() {
		String url = "https://cms.studyclip.example/api/v.1.0/app/data/bests1";
		assertEquals(mCms.baseUrl() + "/api/v.1.0/app/data/bests1", CmsClient.cmsUrl(url));
		// clearProperty returns the old value, which is kept in base so that finally can restore
		// it even if the assertion fails. With cms.base set, cmsUrl replaces the host with the
		// server's base URL and keeps the path. Without it, the URL comes back unchanged.
		String base = System.clearProperty("cms.base");
		try {
			assertEquals(url, CmsClient.cmsUrl(url));
		} finally {
			System.setProperty("cms.base", base);
		}
	}
}
