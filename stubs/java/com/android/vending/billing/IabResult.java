// Stand-in for the in-app billing v3 helper's result (the store can't be had here).
package com.android.vending.billing;

public class IabResult {
    private final int mResponse;

    public IabResult(int response, String message) {
        mResponse = response;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isFailure() {
        return mResponse != IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
