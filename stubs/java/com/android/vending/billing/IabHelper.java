// Stand-in for the Play store's in-app billing v3 helper: the store can't be had here. Its store answers
// unpaid: a purchase ends with BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE and the inventory holds nothing.
// Only test code may put another Store into IabHelper.store.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /** What the store answers. */
    public interface Store {
        /** The purchase made, or null where the store takes no payment. */
        Purchase buy(String packageName, String sku, String developerPayload);

        Inventory inventory(List<String> skus);
    }

    public static final Store UNPAID = new Store() {
        @Override
        public Purchase buy(String packageName, String sku, String developerPayload) {
            return null;
        }

        @Override
        public Inventory inventory(List<String> skus) {
            return new Inventory();
        }
    };

    public static Store store = UNPAID;

    private final String mPackageName;
    private boolean mSetupDone;

    public IabHelper(Context context) {
        mPackageName = context.getPackageName();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mSetupDone = true;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
        return mSetupDone ? store.inventory(moreSkus) : null;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        final Purchase purchase = mSetupDone ? store.buy(mPackageName, sku, extraData) : null;
        final IabResult result = purchase != null
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    public void dispose() {
        mSetupDone = false;
    }
}
