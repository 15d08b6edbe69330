package com.garnodor.zendator.cms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.garnodor.zendator.OnResultListener;
import com.garnodor.zendator.billing.GoogleBilling;
import com.garnodor.zendator.cms.model.User;
import com.garnodor.zendator.util.Util;
import com.garnodor.zendator2.R;

/**
 * Records a finished purchase on the server according to the billing method, with up to five
 * attempts.
 */
public class UpdatePurchaseThread extends Thread {
	private static final String TAG = "UpdatePurchaseThread";

	private Activity mActivity;
	private OnResultListener mOnResultListener;
	private ProgressDialog mProgressDialog;
	private volatile boolean mIsTerminated;

	private String mSku;
	private String mBillingMethod;
	private Purchase mBillingPurchase;
	private User mUser;

	/**
	 * 구매 정보를 제공하는데 필요한 정보들을 입력받는다.
	 *
	 * @param activity 현재 activity를 뜻한다.
	 * @param sku 사용자가 구매한 product sku를 뜻한다.
	 * @throws ExceptionInInitializerError activity, sku가 null인 값이 있을경우 발생한다.
	 */
	public UpdatePurchaseThread(Activity activity, String sku) {
		mActivity = activity;
		mIsTerminated = false;
		// A thread built from a sku alone always takes the google path.
		mBillingMethod = "google"; // sku 정보를 가지고 있는 구글이 빌링 방법이 된다.
		mSku = sku;

		if (!available()) {
			throw new ExceptionInInitializerError("activity: " + activity + ", purchase: " + mBillingPurchase + ", sku: " + sku);
		}
	}

	/**
	 * 구매 정보를 제공하는데 필요한 정보들을 입력받는다.
	 *
	 * @param activity 현재 activity를 뜻한다.
	 * @param billingMethod 읽어들인 결제 방법이다.
	 * @param billingPurchase 구매한 정보를 가지고 있는 purchase이다.
	 * @throws ExceptionInInitializerError activity 또는 purchase가 null인 값이 있을경우 발생한다.
	 */
	public UpdatePurchaseThread(Activity activity, String billingMethod, Purchase billingPurchase) {
		mActivity = activity;
		mIsTerminated = false;
		mBillingMethod = billingMethod;
		mBillingPurchase = billingPurchase;

		if (!available()) {
			throw new ExceptionInInitializerError("activity: " + activity + ", purchase: " + mBillingPurchase);
		}
	}

	/**
	 * 인스턴스가 정상적인 값을 가지고 있는지 여부를 반환한다.
	 *
	 * @return 정상적인 값을 가지고 있으면 true, 아니면 false
	 */
	private boolean available() {
		// Valid with an activity plus either a purchase or a sku. The billing method is not
		// checked.
		if (mActivity == null || (mBillingPurchase == null && mSku == null)) {
			return false;
		}

		return true;
	}

	/**
	 * 결제 방법에 따라 서버에 구매 내역을 기록하는 부분을 실행한다.
	 */
	@Override
	public void run() {
		// For any other billing method, run returns without dismissing the dialog or calling the
		// listener.
		if ("google".equals(mBillingMethod)) {
			runByGoogle();
		} else if ("naver".equals(mBillingMethod)) {
			runByNaver();
		} else if ("free".equals(mBillingMethod)) {
			runByFree();
		}
	}

	/**
	 * 구글 결제시 실행 되어야 하는 부분
	 */
	private void runByGoogle() {
		boolean result = false;

		try {
			if (mIsTerminated) {
				return;
			}

			// There are five attempts at most. Each failed one waits 2^repeatCount seconds (1, 2,
			// 4, 8, 16), up to 31 seconds in total.
			for (int repeatCount = 0; !result && repeatCount < 5; ++repeatCount) {
				Purchase purchase = null;
				String sku = null;
				// A given purchase takes precedence over mSku for both the sku and the purchase.
				// Otherwise the purchase is looked up in the inventory.
				if (mBillingPurchase != null) {
					sku = mBillingPurchase.getSku();
				} else {
					sku = mSku;
				}

				if (mBillingPurchase != null) {
					purchase = mBillingPurchase;
				}

				// 디바이스에서 billing 정보를 가져온다.
				Inventory inventory = GoogleBilling.getInstance().queryInventory(sku);
				if (inventory == null) {
					Log.e(TAG, "not get Inventroy(sku:" + sku + ") while updating purchase.");

					try {
						Thread.sleep((int)Math.pow(2, repeatCount) * 1000);
					} catch (InterruptedException e) {
					}

					continue;
				}

				if (purchase == null) {
					purchase = inventory.getPurchase(sku);
				}

				if (purchase == null) {
					Log.e(TAG, "not found a Purchase(sku:" + sku + ") while updating purchase.");

					try {
						Thread.sleep((int)Math.pow(2, repeatCount) * 1000);
					} catch (InterruptedException e) {
					}

					continue;
				}

				SkuDetails skuDetails = inventory.getSkuDetails(sku);
				if (skuDetails == null) {
					Log.e(TAG, "not found a SkuDetails(sku:" + sku + ") while updating purchase.");

					try {
						Thread.sleep((int)Math.pow(2, repeatCount) * 1000);
					} catch (InterruptedException e) {
					}

					continue;
				}

				// 가격을 가져온다.
				String price = skuDetails.getPrice();
				if (Util.isEmpty(price)) {
					Log.e(TAG, "failed to get price of product while updating purchase.");

					try {
						Thread.sleep((int)Math.pow(2, repeatCount) * 1000);
					} catch (InterruptedException e) {
						// An interrupted wait here uses up one extra attempt.
						++repeatCount;
					}

					continue;
				}

				// A payload mismatch ends without retrying, and the listener gets false.
				if (!GoogleBilling.getInstance().verifyDeveloperPayload(purchase)) {
					Log.e(TAG, "you didn't buy this product.");

					return;
				}

				result = CmsClient.getInstance().updatePurchase(purchase, price);
				if (!result) {
					Log.e(TAG, "failed to update purchase of product while updating purchase.");

					try {
						Thread.sleep((int) Math.pow(2, repeatCount) * 1000);
					} catch (InterruptedException e) {
					}

					continue;
				}
			}
		} finally {
			// Runs on every path, including an early return after terminate, so the listener
			// always receives the result.
			mProgressDialog.dismiss();

			if (mOnResultListener != null) {
				mOnResultListener.onResult(result);
			}
		}
	}

	/**
	 * 네이버 결제시 실행 되어야 하는 부분
	 */
	private void runByNaver() {
		boolean result = false;

		try {
			if (mIsTerminated) {
				return;
			}

			for (int repeatCount = 0; !result && repeatCount < 5; ++repeatCount) {
				Purchase purchase = null;

				if (mBillingPurchase != null) {
					purchase = mBillingPurchase;
				}

				// The price comes from the purchase's extra field, so this path needs the purchase
				// constructor.
				String price = purchase.getExtra();

				// 구매 내역을 서버에 기록한다.
				result = CmsClient.getInstance().updatePurchase(purchase, price);
				if (!result) {
					Log.e(TAG, "failed to update purchase of product while updating purchase.");

					try {
						Thread.sleep((int) Math.pow(2, repeatCount) * 1000);
					} catch (InterruptedException e) {
						Log.e(TAG, "InterruptedException occurred, repeatCount is " + Integer.toString(5));
						// An interrupted wait ends the retries, because after the loop increment 6
						// fails the repeatCount < 5 test.
						repeatCount = 5;
					}

					continue;
				}
			}
		} finally {
			mProgressDialog.dismiss();

			if (mOnResultListener != null) {
				mOnResultListener.onResult(result);
			}
		}
	}

	/**
	 * 무료 결제시 실행 되어야 하는 부분
	 */
	private void runByFree() {
		boolean result = false;

		try {
			if (mIsTerminated) {
				return;
			}

			for (int repeatCount = 0; !result && repeatCount < 5; ++repeatCount) {
				Purchase purchase = null;

				if (mBillingPurchase != null) {
					purchase = mBillingPurchase;
				}

				// Free purchases are recorded with price "0".
				String price = "0";

				// 구매 내역을 서버에 기록한다.
				result = CmsClient.getInstance().updatePurchase(purchase, price);
				if (!result) {
					Log.e(TAG, "failed to update purchase of product while updating purchase.");

					try {
						Thread.sleep((int) Math.pow(2, repeatCount) * 1000);
					} catch (InterruptedException e) {
						repeatCount = 5;
					}

					continue;
				}
			}
		} finally {
			mProgressDialog.dismiss();

			if (mOnResultListener != null) {
				mOnResultListener.onResult(result);
			}
		}
	}

	/**
	 * UI 쓰레드를 실행시키기 위한 메소드이다.
	 */
	private void runOnUiThread(Runnable r) {
		mActivity.runOnUiThread(r);
	}

	/**
	 * 결제결과가 서버에 정상적으로 등록 되었는지 여부를 전달받기 위한 OnResultListener를 설정한다.
	 *
	 * @param onResultListener OnResultListener를 설정한다.
	 */
	public void setOnResultListener(OnResultListener onResultListener) {
		mOnResultListener = onResultListener;
	}

	/**
	 * 결제가 끝난 후 결과를 서버에 전달하기 위해 실행되어야 하는 부분
	 * 쓰레드를 시작한다.
	 */
	@Override
	public synchronized void start() {

		if (mActivity != null) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				mProgressDialog = new ProgressDialog(mActivity);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setMessage(mActivity.getString(R.string.completing_purchase));
				mProgressDialog.show();
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressDialog = new ProgressDialog(mActivity);
						mProgressDialog.setCanceledOnTouchOutside(false);
						mProgressDialog.setMessage(mActivity.getString(R.string.completing_purchase));
						mProgressDialog.show();
					}
				});
			}
		}
		// the worker starts once the dialog it dismisses is there
		super.start();
	}

	/**
	 * 결제가 끝난 후 결과를 서버에 전달하기 위한 쓰레드를 강제로 종료한다
	 */
	public void terminate() {
		mIsTerminated = true;
	}
}
