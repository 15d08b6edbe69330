// Stand-in for the in-app billing v3 helper's purchase record; "extra" carries a store's own value (a price).
package com.android.vending.billing;

public class Purchase {
    private final String mItemType;
    private final String mOrderId;
    private final String mSku;
    private final long mPurchaseTime;
    private final String mDeveloperPayload;
    private final String mToken;
    private final String mExtra;

    /**
     * Unlike the billing sample's Purchase, which parses these values from the purchase's JSON,
     * this stub takes each one directly and keeps no packageName, purchaseState or signature.
     */
    public Purchase(String itemType, String orderId, String packageName, String sku, long purchaseTime,
            int purchaseState, String developerPayload, String token, String signature, String extra) {
        mItemType = itemType;
        mOrderId = orderId;
        mSku = sku;
        mPurchaseTime = purchaseTime;
        mDeveloperPayload = developerPayload;
        mToken = token;
        mExtra = extra;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getExtra() {
        return mExtra;
    }
}
