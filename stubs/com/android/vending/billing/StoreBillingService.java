package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app store's billing service, which can't be reached here. It knows a small
 * product list, answers the details of the products it knows, and its purchase screen answers
 * unpaid: no purchase completes.
 */
public class StoreBillingService {

	/** Extra of a purchase result: the store's receipt of a paid purchase. */
	public static final String EXTRA_RECEIPT = "receipt";

	/** id, title and price of each product on sale. */
	private static final String[][] PRODUCTS = {
		{ "coins_100", "100 Coins", "0.99" },
		{ "coins_500", "500 Coins", "3.99" },
		{ "remove_ads", "Remove Ads", "1.99" },
	};

	private boolean mConnected = true;

	public static StoreBillingService connect(Context context) {
		return new StoreBillingService();
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public boolean isBillingSupported() {
		return mConnected;
	}

	/** Details of the asked products that the store knows, each as a JSON object. */
	public ArrayList<String> getProductDetails(List<String> productIds) throws JSONException {
		ArrayList<String> details = new ArrayList<String>();
		for (String[] product : PRODUCTS) {
			if (productIds.contains(product[0]))
				details.add(new JSONObject().put("productId", product[0]).put("title", product[1])
						.put("price", product[2]).toString());
		}
		return details;
	}

	public Intent getPurchaseIntent(Context context, String productId, String payload) {
		return new Intent(context, PurchaseActivity.class).putExtra("productId", productId).putExtra("payload", payload);
	}

	/** The store's purchase screen; no payment can be made here, so it answers unpaid. */
	public static class PurchaseActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
