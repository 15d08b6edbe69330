package com.garnodor.zendator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandIns.await;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.garnodor.zendator.MainActivity;
import com.garnodor.zendator.MainFragment;
import com.garnodor.zendator.Settings;
import com.garnodor.zendator.Storages;
import com.garnodor.zendator.cms.CmsClient;
import com.garnodor.zendator.inka.InkaLibrary;
import com.garnodor.zendator2.R;
import com.privofen.ncg2.Ncg2Agent;
import com.privofen.ncg2.Ncg2SdkFactory;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import standin.CmsServer;

/** What the detail screens' tests share: the main screen, a signed-in user, Wi-Fi, the list under a header. */
final class DetailScreens {
	static final String PASSWORD = "secret123";

	private DetailScreens() {
	}

	/** Opens the main screen as the login screen does, signed out. */
	static MainFragment start() {
		CmsClient.getInstance().logoutForce();
		Robolectric.setupContentProvider(PicassoProvider.class, "tutoring.app.com.squareup.picasso");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// the device has room for downloads
		ShadowStatFs.registerStats(Storages.getBaseStorageDirectory(), 2_000_000, 1_000_000, 1_000_000);
		return main;
	}

	/** Opens a detail screen as the lists do, and waits for the item it shows. */
	static Fragment open(MainFragment main, MainFragment.ScreenType type, String key, String id, int titleId,
			String title) {
		Bundle args = new Bundle();
		args.putString(key, id);
		main.selectScreen(type, args, true);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment screen = main.getChildFragmentManager().findFragmentById(R.id.fragment_container);
		await(() -> title.equals(String.valueOf(((android.widget.TextView) header(screen).findViewById(titleId)).getText())));
		return screen;
	}

	static ListView list(Fragment screen) {
		return (ListView) screen.getView();
	}

	/** The screen's header: the first row of its list. */
	static View header(Fragment screen) {
		ListView list = list(screen);
		return list.getAdapter().getView(0, null, list);
	}

	static View view(Fragment screen, int id) {
		return header(screen).findViewById(id);
	}

	/** The rows under the header. */
	static ListAdapter rows(Fragment screen) {
		return ((HeaderViewListAdapter) list(screen).getAdapter()).getWrappedAdapter();
	}

	/** A signed-in user with this device registered (and the age check passed when checkAge > 0). */
	static CmsClient signIn(CmsServer cms, String email, int checkAge) {
		cms.addUser(email, PASSWORD);
		CmsClient client = CmsClient.getInstance();
		client.logoutForce();
		assertNotNull(client.login(email, PASSWORD, "KR"));
		assertNotNull(client.updateDevices(Settings.getInstance().getDeviceId(), null, null));
		if (checkAge > 0) {
			client.updateCheckAge(checkAge);
		}
		return client;
	}

	static void wifi() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Starts the DRM agent the way the module's start does; the key expressions are read through it. */
	static void startDrmAgent() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Ncg2SdkFactory.getNcgAgentInstance().init(app, Ncg2Agent.OfflineSupportPolicy.OfflineSupport,
				InkaLibrary.getDeviceID(app));
	}

	/** A key-expression script where a finished download leaves it. */
	static void placeKeyScript(String path) throws Exception {
		File target = new File(path);
		target.getParentFile().mkdirs();
		Files.copy(new File("src/test/data/player/1001-expressions.smi").toPath(), target.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	static void click(Fragment screen, int id) {
		assertEquals("shown", View.VISIBLE, view(screen, id).getVisibility());
		view(screen, id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a dialog of the given class to be on show. */
	@SuppressWarnings("unchecked")
	static <T extends Dialog> T dialog(Class<T> type) {
		await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return (T) ShadowDialog.getLatestDialog();
	}

	/** Taps a BLDialog's button. */
	static void tap(Dialog dialog, int buttonId) {
		dialog.findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the screen started, and that it is of the given class. */
	static Intent started(Fragment screen, Class<? extends Activity> type) {
		Intent intent = shadowOf(screen.getActivity()).getNextStartedActivity();
		assertNotNull("an activity was started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * A store that takes payment, for tests only: what it sold, its inventory holds, with a price, under the
	 * payload (the user) it was bought for.
	 */
	static IabHelper.Store payingStore() {
		return new IabHelper.Store() {
			private final Inventory mInventory = new Inventory();

			@Override
			public Purchase buy(String packageName, String sku, String developerPayload) {
				Purchase purchase = new Purchase("inapp", "GPA." + sku, packageName, sku, System.currentTimeMillis(), 0,
						developerPayload, "token-" + sku, "signature", "");
				mInventory.addPurchase(purchase);
				mInventory.addSkuDetails(new SkuDetails(sku, "1,100"));
				return purchase;
			}

			@Override
			public Inventory inventory(List<String> skus) {
				return mInventory;
			}
		};
	}

	/** Whether the stand-in was asked for part since it had answered mark requests. */
	static boolean requested(CmsServer cms, int mark, String part) {
		return cms.requests.stream().skip(mark).anyMatch(r -> r.contains(part));
	}
}
