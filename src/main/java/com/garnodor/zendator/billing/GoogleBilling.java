package com.garnodor.zendator.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The module's one door to Google Play billing: set up once by GlobalApplication, purchases carry the
 * signed-in user's id as developer payload, and the prices the store reported are kept for the screens.
 */
public class GoogleBilling {
	private static final String TAG = GoogleBilling.class.getSimpleName();
	private static final int PURCHASE_REQUEST_CODE = 10001;

	private static GoogleBilling sInstance;

	private IabHelper mHelper;
	private boolean mIsSetup;
	private String mAccountName;
	private final Map<String, String> mPrices = Collections.synchronizedMap(new HashMap<String, String>());

	public static synchronized GoogleBilling getInstance() {
		if (sInstance == null) {
			sInstance = new GoogleBilling();
		}
		return sInstance;
	}

	public void init(Context context) {
		release();
		mHelper = new IabHelper(context);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				mIsSetup = !result.isFailure();
				if (!mIsSetup) {
					Log.e(TAG, "billing setup failed: " + result.getResponse());
				}
			}
		});
	}

	public void release() {
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		mIsSetup = false;
	}

	public void setAccountName(String accountName) {
		mAccountName = accountName;
	}

	/**
	 * Asks the store, blocking, what it knows of sku; null when billing is not set up or the store fails.
	 */
	public Inventory queryInventory(String sku) {
		if (!mIsSetup) {
			return null;
		}
		Inventory inventory = mHelper.queryInventory(true, Collections.singletonList(sku));
		if (inventory != null) {
			SkuDetails details = inventory.getSkuDetails(sku);
			if (details != null) {
				mPrices.put(sku, details.getPrice());
			}
		}
		return inventory;
	}

	/**
	 * A purchase is this user's when its payload is the account name set at login.
	 */
	public boolean verifyDeveloperPayload(Purchase purchase) {
		return purchase != null && mAccountName != null && mAccountName.equals(purchase.getDeveloperPayload());
	}

	/**
	 * The price the store last reported for productId, or an empty text before it reported one.
	 */
	public String getGooglePrice(String productId) {
		String price = mPrices.get(productId);
		return price == null ? "" : price;
	}

	public void purchaseAsync(Activity activity, String productId, IabHelper.OnIabPurchaseFinishedListener listener) {
		if (!mIsSetup) {
			listener.onIabPurchaseFinished(
					new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "billing is not set up"), null);
			return;
		}
		mHelper.launchPurchaseFlow(activity, productId, PURCHASE_REQUEST_CODE, listener, mAccountName);
	}
}
