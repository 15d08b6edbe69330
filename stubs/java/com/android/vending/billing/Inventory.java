// Stand-in for the in-app billing v3 helper's inventory: what the store says is owned and priced.
package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<>();
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    public void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    public void addSkuDetails(SkuDetails details) {
        mSkuDetails.put(details.getSku(), details);
    }
}
