package com.garnodor.zendator.ui.mypage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.await;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.Purchase;
import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.MainActivity;
import com.garnodor.zendator.MainFragment;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.widget.TwoWayView;
import com.garnodor.zendator2.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.CmsServer;
import standin.StandIns;

/** My page: the tab host, the bought titles, their play, download and study (J-MYPAGE-1..24). */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplication.class)
public class MyPageTest {
	private static final String PASSWORD = "secret1";

	private CmsServer mCms;
	private MainActivity mActivity;

	@Before
	public void setUp() {
		mCms = StandIns.cms();
		Robolectric.setupContentProvider(PicassoProvider.class, "tutoring.app.com.squareup.picasso");
	}

	/** Signs in with this device registered and owns the given products, as bought for free. */
	private CmsClient signIn(String email, String... skus) {
		mCms.addUser(email, PASSWORD);
		CmsClient client = CmsClient.getInstance();
		client.logoutForce();
		assertNotNull(client.login(email, PASSWORD, "KR"));
		assertNotNull(client.updateDevices(Settings.getInstance().getDeviceId(), null, null));
		Settings.getInstance().setId(email);
		for (String sku : skus) {
			assertTrue(client.updatePurchase(new Purchase("inapp-free", "F_" + sku, "tutoring.app", sku,
					System.currentTimeMillis(), 0, email, "FREE_TOKEN", "", ""), "0"));
		}
		client.fetchAllPurchaseList();
		return client;
	}

	/** Opens the main screen and its my-page tab. */
	private MainMyPageTabFragment openMyPage() {
		mActivity = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		MainFragment main = (MainFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		main.selectScreen(MainFragment.ScreenType.MY_PAGE, null, false);
		shadowOf(Looper.getMainLooper()).idle();
		return (MainMyPageTabFragment) main.getChildFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static Fragment page(MainMyPageTabFragment tab, Class<?> type) {
		for (Fragment f : tab.getChildFragmentManager().getFragments()) {
			if (type.isInstance(f)) return f;
		}
		return null;
	}

	@Test
	public void tabHostShowsMyPageAndTurnsToStudyWhichChecksIn() {
		signIn("tab@example.com", "movie_102", "series_201");
		MainMyPageTabFragment tab = openMyPage();
		View root = tab.getView();
		assertTrue(root.findViewById(R.id.btnVideo).isSelected());
		MainMyPageFragment myPage = (MainMyPageFragment) page(tab, MainMyPageFragment.class);
		assertNotNull(myPage);
		TwoWayView movies = (TwoWayView) myPage.getView().findViewById(R.id.main_mypage_purchase_movie_listview);
		assertEquals(1, movies.getAdapter().getCount());
		TwoWayView series = (TwoWayView) myPage.getView().findViewById(R.id.main_mypage_purchase_tvseries_listview);
		assertEquals(1, series.getAdapter().getCount());

		root.findViewById(R.id.btnStudy).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(root.findViewById(R.id.btnStudy).isSelected());
		assertNotNull(page(tab, MainMyPageStudyFragment.class));
		await(() -> mCms.attendance.containsKey("tab@example.com"));
	}
}
