/*
 * Tests purchases made through the activity: item details for known ids only, a purchase started
 * for a result and completed once from the store's answer, no purchase without billing set up, and
 * the rating link to the store page.
 */
package com.vellaro.androidframework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest extends EngineTestBase {

	@Test
	public void itemDetailsListTheKnownItemsOnly() throws Exception {
		launch();
		activity.initializeInAppPurchase();
		// Details arrive from another thread, so awaitEngine polls for them. Of the two ids, only
		// coins_100 is described: the entry holds 1, a JSON array with that product, then 1 and
		// the caller's value 42.
		activity.getItemDetails(42, new ArrayList<String>(Arrays.asList("coins_100", "no_such_item")));
		String details = awaitEngine("saOnItemDetails");
		assertTrue(details, details.matches("saOnItemDetails 1 \\[\\{[^}]*\"productId\":\"coins_100\"[^}]*\\}\\] 1 42"));
	}

	private ShadowActivity.IntentForResult startPurchase() {
		launch();
		activity.initializeInAppPurchase();
		// sendPurchaseRequest returns true once the purchase screen has been started.
		assertTrue(activity.sendPurchaseRequest("coins_100", "7", "42", 5));
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void storeAnswersUnpaidAndThePurchaseFails() throws Exception {
		ShadowActivity.IntentForResult purchase = startPurchase();
		// Runs the store's purchase screen and hands its own result code and intent back. Without
		// a payment, the engine gets false with the value 5.
		Activity store = Robolectric.buildActivity(StoreBillingService.PurchaseActivity.class, purchase.intent).setup().get();
		shadowOf(activity).receiveResult(purchase.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		assertEquals("saPurchaseComplete false 5", engine().get(2));
	}

	@Test
	public void paidPurchaseCompletesOnceAndOtherResultsAreIgnored() throws Exception {
		ShadowActivity.IntentForResult purchase = startPurchase();
		// A result with another request code is ignored and logs nothing.
		activity.onActivityResult(purchase.requestCode + 1, Activity.RESULT_OK, new Intent());
		assertEquals(2, engine().size());
		// The test plays a store that took the payment.
		Intent paid = new Intent().putExtra(StoreBillingService.EXTRA_RECEIPT, "receipt-1");
		shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, paid);
		// The second identical result finds no pending purchase, so only one completion is logged.
		shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, paid);
		assertEquals(Arrays.asList("saPurchaseComplete true 5"), engine().subList(2, engine().size()));
	}

	@Test
	public void purchaseWithoutBillingReturnsFalseAndCallsNothing() throws Exception {
		launch();
		// Without initializeInAppPurchase the request is refused, no screen starts, and the log
		// keeps only its launch entries.
		assertFalse(activity.sendPurchaseRequest("coins_100", "7", "42", 5));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(2, engine().size());
	}

	@Test
	public void ratingOpensTheStorePage() {
		launch();
		activity.openApplicationRating();
		Intent rating = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rating.getAction());
		// The store page URI ends with the app's package name.
		assertEquals("market://details?id=com.vellaro.androidframework", rating.getDataString());
	}
}
