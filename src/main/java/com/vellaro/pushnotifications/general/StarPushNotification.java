package com.vellaro.pushnotifications.general;

import android.app.Activity;
import android.util.Log;

import com.google.android.gcm.PushService;

import java.io.IOException;

/** Registers this app with the push service and keeps the registration id it issues. */
public class StarPushNotification {

	private final Activity mActivity;
	private String mRegistrationId = "";

	public StarPushNotification(Activity activity) {
		mActivity = activity;
		register();
	}

	private void register() {
		try {
			mRegistrationId = PushService.register(mActivity);
		} catch (IOException e) {
			Log.e("DE_Push", "Push registration failed: " + e.getMessage());
		}
	}

	public String GetPushNotificationRegisterationId() {
		return mRegistrationId;
	}

	/** A registration that failed, e.g. without network, is tried again. */
	public void onResume() {
		if (mRegistrationId.isEmpty())
			register();
	}

	public void onPause() {
		// Nothing to release: registration holds no connection between tries.
	}
}
