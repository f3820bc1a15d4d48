/*
 * Robolectric tests of the activity's ad slots: readiness per slot, launching the ad activity, and
 * the done entry the engine gets with the slot, the success flag and the caller's value.
 */
package com.vellaro.androidframework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.admarvel.android.ads.AdMarvelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends EngineTestBase {

	@Test
	public void fullScreenAdPlaysAndReportsWhenClosed() throws Exception {
		launch();
		activity.initAdOperaService();
		assertTrue(activity.isAdReadyForSlot(1));
		activity.showAd(1, 7);
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdMarvelActivity.class.getName(), shown.getComponent().getClassName());
		ActivityController<AdMarvelActivity> ad = Robolectric.buildActivity(AdMarvelActivity.class, shown).setup();
		assertTrue(activity.isAdPlaying());
		// Closing the ad with back must finish it, clear the playing state, report success with
		// the value 7 and leave slot 1 ready again.
		ad.get().onBackPressed();
		assertTrue(ad.get().isFinishing());
		assertFalse(activity.isAdPlaying());
		assertEquals("saOperaFullscreenAdDone 1 true 7", engine().get(2));
		assertTrue(activity.isAdReadyForSlot(1));
	}

	@Test
	public void showAdWithNoAdReadyFails() throws Exception {
		launch();
		// With no network no ad gets ready, so showAd starts nothing and reports failure with the
		// value 8 at once.
		setNetwork(false);
		activity.initAdOperaService();
		assertFalse(activity.isAdReadyForSlot(1));
		activity.showAd(1, 8);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("saOperaFullscreenAdDone 1 false 8", engine().get(2));
	}

	@Test
	public void bannerIsReadyOnlyWithNetwork() {
		launch();
		activity.initAdOperaService();
		activity.RequestNewAd(0);
		assertTrue(activity.isAdReadyForSlot(0));
		setNetwork(false);
		activity.RequestNewAd(0);
		assertFalse(activity.isAdReadyForSlot(0));
	}
}
