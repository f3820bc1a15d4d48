package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Stand-in for the ad SDK's full-screen ads, which can't be fetched here: a request is answered
 * at once with a placeholder ad while the device has a network, and shown in AdMarvelActivity.
 */
public class AdMarvelInterstitialAds {

	public enum AdState { NONE, REQUESTED, RECEIVED, FAILED, DISPLAYED, CLOSED }

	public interface AdMarvelInterstitialAdListener {
		void onRequestInterstitialAd();
		void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String site, AdMarvelAd advertisement);
		void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String site, int siteId, AdMarvelUtils.ErrorReason errorReason);
		void onCloseInterstitialAd();
		void onClickInterstitialAd(String clickedUrl);
		void onAdmarvelActivityLaunched(AdMarvelActivity launchedActivity);
		void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity launchedActivity);
	}

	static AdMarvelInterstitialAdListener sListener;
	static AdState sState = AdState.NONE;

	public AdMarvelInterstitialAds(Context context, int backgroundColor, int borderColor, int textColor, int textBackgroundColor) {
	}

	public static void setListener(AdMarvelInterstitialAdListener listener) {
		sListener = listener;
	}

	public static AdState getInterstitialAdsState() {
		return sState;
	}

	public void requestNewInterstitialAd(Context context, Map<String, Object> targetParams, String partnerId, String siteId) {
		sState = AdState.REQUESTED;
		// Unlike the real SDK, which fetches ads over the network and answers later, this stub
		// calls the listener before this method returns.
		sListener.onRequestInterstitialAd();
		if (AdMarvelUtils.isNetworkAvailable(context)) {
			sState = AdState.RECEIVED;
			sListener.onReceiveInterstitialAd(AdMarvelUtils.servingNetwork(), siteId, new AdMarvelAd());
		} else {
			sState = AdState.FAILED;
			sListener.onFailedToReceiveInterstitialAd(AdMarvelUtils.servingNetwork(), siteId, 0, AdMarvelUtils.ErrorReason.NETWORK_CONNECTIVITY_ERROR);
		}
	}

	public void displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork network, String site, AdMarvelAd ad) {
		sState = AdState.DISPLAYED;
		// The network, site and ad arguments are ignored.
		activity.startActivity(new Intent(activity, AdMarvelActivity.class));
	}
}
