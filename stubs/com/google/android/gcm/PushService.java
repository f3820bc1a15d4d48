package com.google.android.gcm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the push messaging service that issues registration ids, which can't be reached
 * here. Each registration gets a new unique id; without an active network it is refused.
 */
public class PushService {

	public static String register(Context context) throws IOException {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network == null || !network.isConnected())
			throw new IOException("SERVICE_NOT_AVAILABLE");
		return UUID.randomUUID().toString();
	}
}
