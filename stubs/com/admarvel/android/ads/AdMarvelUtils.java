package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ad SDK's set-up calls; the ad service itself is not rebuilt. It keeps the
 * publisher's networks, whose first one serves the stand-in's ads.
 */
public class AdMarvelUtils {

	public enum SDKAdNetwork { ADCOLONY }

	public enum ErrorReason { NETWORK_CONNECTIVITY_ERROR }

	private static Map<SDKAdNetwork, String> sCredentials = new HashMap<SDKAdNetwork, String>();

	public static void initialize(Activity activity, Map<SDKAdNetwork, String> publisherCredentials) {
		sCredentials = new HashMap<SDKAdNetwork, String>(publisherCredentials);
	}

	public static void enableLogging(boolean enable) {
		// The stand-in writes no log of its own.
	}

	static SDKAdNetwork servingNetwork() {
		return sCredentials.isEmpty() ? null : sCredentials.keySet().iterator().next();
	}

	/** Ads are served only while the device has an active network. */
	static boolean isNetworkAvailable(Context context) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
