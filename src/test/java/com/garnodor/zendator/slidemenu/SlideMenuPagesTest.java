/*
 * Robolectric tests of screens reached from the slide menu: the subtitle settings, the notice,
 * blog and coming-soon web pages, the expandable drawer's row styling, and three custom widgets
 * exercised on their own. A PageServer is started once for the class and the app is pointed at it.
 * Each web page is then checked by comparing the URL its WebView last loaded with
 * sPages.page(name). The drawer and widget tests build adapters and views directly and check
 * measured sizes, paint flags, spans and drawable state.
 */
package com.garnodor.zendator.slidemenu;

import static com.garnodor.zendator.MainScreensTest.tapSlideMenu;
import static com.garnodor.zendator.setup.SettingsScreensTest.child;
import static com.garnodor.zendator.setup.SettingsScreensTest.click;
import static com.garnodor.zendator.setup.SettingsScreensTest.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnodor.zendator.GlobalApplication;
import com.garnodor.zendator.MainActivity;
import com.garnodor.zendator.setup.SubtitleConfigFragment;
import com.garnodor.zendator.widget.AspectRatioFrameLayout;
import com.garnodor.zendator.widget.BoundedLinearLayout;
import com.garnodor.zendator.widget.CheckableImageView;
import com.garnodor.zendator2.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import standin.PageServer;
import standin.StandIns;

/**
 * The slide menu's screens: subtitle look, the notice, blog and coming-soon pages, the drawer rows, and the widgets no
 * screen uses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalApplication.class)
public class SlideMenuPagesTest {
	private static PageServer sPages;

	@BeforeClass
	public static void startPages() throws IOException {
		// pointApp makes the app load its pages from this server, so the URLs the screens load
		// match what sPages.page(name) returns.
		sPages = new PageServer(0);
		sPages.pointApp();
	}

	private static SlideMenuFragment slideMenu() {
		// Builds a fresh SlideMenuActivity and casts its host fragment to SlideMenuFragment.
		return (SlideMenuFragment) host(Robolectric.buildActivity(SlideMenuActivity.class).setup().get());
	}

	private static String loadedUrl(Fragment page) {
		ViewGroup container = (ViewGroup) page.getView().findViewById(R.id.webView_container);
		// Takes the container's last child as the page's WebView, so this only works while the
		// WebView is the last view added to the container.
		WebView webView = (WebView) container.getChildAt(container.getChildCount() - 1);
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void subtitleLookIsStoredFromTheSlideMenu() {
		SlideMenuFragment slide = slideMenu();
		click(child(slide), R.id.setup_subtitle_preference);
		Fragment config = child(slide);
		// Picks font size 12, white for English and black for Korean. Each click stores its choice
		// at once, with no save step.
		click(config, R.id.font_size_12);
		click(config, R.id.english_white);
		click(config, R.id.korean_black);
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(12, SubtitleConfigFragment.getFontSize(context));
		// The stored values are indexes into the fragment's color choices: 2 for the white English
		// pick and 3 for the black Korean one.
		assertEquals(2, SubtitleConfigFragment.getEnglishColorIdx(context));
		assertEquals(3, SubtitleConfigFragment.getKoreanColorIdx(context));
	}

	@Test
	public void mainScreensSlideMenuOpensCouponsSettingsNoticeBlogAndComingSoon() {
		// Creates the CMS server that MainActivity talks to. The returned instance is not needed
		// here.
		StandIns.cms();
		Robolectric.setupContentProvider(PicassoProvider.class, "tutoring.app.com.squareup.picasso");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Drawer group 8 starts CouponManageActivity and group 9 starts SlideMenuActivity for the
		// settings.
		tapSlideMenu(main, 8, -1);
		assertEquals(CouponManageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		tapSlideMenu(main, 9, -1);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(SlideMenuActivity.class.getName(), settings.getComponent().getClassName());

		// The intent MainActivity produced is reused, so the activity opens exactly as the drawer
		// would open it.
		SlideMenuActivity activity = Robolectric.buildActivity(SlideMenuActivity.class, settings).setup().get();
		SlideMenuFragment slide = (SlideMenuFragment) host(activity);
		click(child(slide), R.id.setup_use_guide_preference);
		Fragment notice = child(slide);
		assertTrue(notice instanceof NoticeFragment);
		assertEquals(sPages.page("notice"), loadedUrl(notice));
		// The notice page carries its own tab bar of four views.
		assertEquals(4, ((LinearLayout) notice.getView().findViewById(R.id.main_tabbarview)).getChildCount());

		// These arrays are parallel: each menu item replaces the slide menu's child with a page
		// whose URL must match the server's page of the same index.
		int[] items = { R.id.action_blog_notice, R.id.action_coming_soon };
		String[] names = { "blog", "comingsoon" };
		for (int i = 0; i < items.length; i++) {
			shadowOf(activity).clickMenuItem(items[i]);
			assertEquals(sPages.page(names[i]), loadedUrl(child(slide)));
		}
	}

	@Test
	public void drawerRowsStyleHomeCouponSettingsAndLevels() {
		Context context = RuntimeEnvironment.getApplication();
		ArrayList<String> groups = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.slide_menu)));
		ArrayList<ArrayList<String>> children = new ArrayList<>();
		for (int i = 0; i < groups.size(); i++) {
			// Group 6 gets three level children and group 7 one child. Every other group gets an
			// empty list.
			children.add(new ArrayList<>(i == 6 ? Arrays.asList("HC", "MC", "SC") : i == 7 ? Arrays.asList("Study") : Arrays.<String>asList()));
		}
		BaseExpandableAdapter adapter = new BaseExpandableAdapter(context, groups, children);
		ExpandableListView list = new ExpandableListView(context);

		View homeRow = adapter.getGroupView(0, false, null, list);
		TextView home = (TextView) homeRow.findViewById(R.id.tv_group);
		assertEquals("Home", home.getText().toString());
		// The Home row is bold through the paint's fake-bold flag, not through a bold typeface.
		assertTrue((home.getPaintFlags() & Paint.FAKE_BOLD_TEXT_FLAG) != 0);
		View coupon = adapter.getGroupView(8, false, null, list);
		assertEquals(View.VISIBLE, coupon.findViewById(R.id.iv_image_icon).getVisibility());
		// The coupon row shows its icon but hides its bottom line. The next row, settings, shows
		// the line.
		assertEquals(View.GONE, coupon.findViewById(R.id.iv_image_bottom_line).getVisibility());
		assertEquals(View.VISIBLE, adapter.getGroupView(9, false, null, list).findViewById(R.id.iv_image_bottom_line).getVisibility());
		// a recycled Home row loses its bold look as a plain row
		View recycled = adapter.getGroupView(1, false, homeRow, list);
		// Passing homeRow as convertView reuses that view. Masking with the flag must give 0, so
		// the adapter has to clear bold on ordinary rows.
		assertEquals(0, ((TextView) recycled.findViewById(R.id.tv_group)).getPaintFlags() & Paint.FAKE_BOLD_TEXT_FLAG);

		TextView level = (TextView) adapter.getChildView(6, 0, false, null, list).findViewById(R.id.tv_child);
		// The adapter expands the level code "HC" into the full label, with spaced dashes between.
		assertEquals("HC   -   High Concentration", level.getText().toString());
		Spanned text = (Spanned) level.getText();
		// In "HC   -   High Concentration" the code fills positions 0 and 1. The first color span
		// therefore begins at 2, right after the code.
		assertEquals(2, text.getSpanStart(text.getSpans(0, text.length(), ForegroundColorSpan.class)[0]));
		// Group 7's only child, drawn as the last child, keeps its text unchanged.
		assertEquals("Study", ((TextView) adapter.getChildView(7, 0, true, null, list).findViewById(R.id.tv_child)).getText().toString());
	}

	@Test
	public void unusedWidgetsWorkAsViews() {
		// A built activity supplies a themed context for inflating the widgets.
		Context context = Robolectric.buildActivity(SlideMenuActivity.class).setup().get();
		AspectRatioFrameLayout ratio = new AspectRatioFrameLayout(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatio, "2.0").build());
		ratio.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The ratio is 2.0 with an exact width of 400 and an unspecified height, so the height
		// becomes 400 / 2 = 200.
		assertEquals(200, ratio.getMeasuredHeight());

		BoundedLinearLayout bounded = new BoundedLinearLayout(context,
				Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxWidth, "100px").build());
		bounded.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
		// An exact 400 px width is capped to the 100 px maxWidth attribute.
		assertEquals(100, bounded.getMeasuredWidth());

		CheckableImageView check = new CheckableImageView(context);
		check.toggle();
		assertTrue(check.isChecked());
		// After a toggle, the view must report state_checked in its drawable state so that
		// state-based drawables change.
		assertTrue(Arrays.stream(check.getDrawableState()).anyMatch(state -> state == android.R.attr.state_checked));
	}
}
