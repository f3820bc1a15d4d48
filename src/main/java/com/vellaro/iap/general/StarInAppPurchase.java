/*
 * Wraps the store's billing service for native code: Initialize connects, DeInitialize
 * disconnects, and onResume reconnects a service that has dropped. Product details are fetched on
 * a new thread, and the listener is called on that thread. A purchase opens the store's purchase
 * screen for a result and keeps its listener until onActivityResult hands the outcome over, so the
 * activity must forward its results here. The rating page opens through a market URI.
 */
package com.vellaro.iap.general;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.vending.billing.StoreBillingService;

import java.util.ArrayList;

/**
 * In-app purchases through the store's billing service: product details, purchases and the
 * store's rating page.
 */
public class StarInAppPurchase {

	/** The store that answers, as GetShopType reports it to native. */
	public static final int SHOP_TYPE_GOOGLE_PLAY = 1;

	/**
	 * Request code that onActivityResult matches to tell purchase results apart from other
	 * results.
	 */
	private static final int PURCHASE_REQUEST = 10001;

	public interface OnGetItemDetailsListener {
		void OnItemDetails(ArrayList items);
	}

	public interface OnPurchaseCompleteListener {
		void OnPurchaseComplete(boolean success, String receipt);
	}

	private final Activity mActivity;
	private StoreBillingService mService = null;
	private OnPurchaseCompleteListener mPendingPurchase = null;

	public StarInAppPurchase(Activity activity, String publicKey) {
		mActivity = activity;
	}

	public void Initialize() {
		mService = StoreBillingService.connect(mActivity);
	}

	public void DeInitialize() {
		if (mService != null)
			mService.disconnect();
		mService = null;
	}

	public void onResume() {
		if (mService != null && !mService.isConnected())
			Initialize();
	}

	public boolean InAppPurchaseSupported() {
		return mService != null && mService.isBillingSupported();
	}

	public int GetShopType() {
		return SHOP_TYPE_GOOGLE_PLAY;
	}

	/**
	 * Captures mService first so the worker thread keeps the service as it was at call time. The
	 * listener still gets a call, with an empty list, when there is no service or the lookup
	 * throws an Exception.
	 */
	public void GetItemDetailsAsync(final ArrayList ids, final OnGetItemDetailsListener listener) {
		final StoreBillingService service = mService;
		new Thread(new Runnable() {
			public void run() {
				ArrayList items = new ArrayList();
				try {
					if (service != null)
						items = service.getProductDetails(ids);
				} catch (Exception e) {
					Log.e("DE_InAppPurchase", "GetItemDetailsAsync: " + e);
				}
				listener.OnItemDetails(items);
			}
		}).start();
	}

	public void PurchaseProduct(String productId, String payload, OnPurchaseCompleteListener listener) {
		mPendingPurchase = listener;
		mActivity.startActivityForResult(mService.getPurchaseIntent(mActivity, productId, payload), PURCHASE_REQUEST);
	}

	/**
	 * Returns false for any other request code or when no purchase is waiting. The pending
	 * listener is cleared before the callback, so a repeated result is ignored. A result counts as
	 * paid only with RESULT_OK and an intent; then the receipt extra is passed, otherwise an empty
	 * string.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != PURCHASE_REQUEST || mPendingPurchase == null)
			return false;
		OnPurchaseCompleteListener listener = mPendingPurchase;
		mPendingPurchase = null;
		boolean paid = resultCode == Activity.RESULT_OK && data != null;
		listener.OnPurchaseComplete(paid, paid ? data.getStringExtra(StoreBillingService.EXTRA_RECEIPT) : "");
		return true;
	}

	public void OpenRating(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
	}
}
