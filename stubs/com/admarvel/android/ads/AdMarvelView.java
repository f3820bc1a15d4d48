package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.Map;

/**
 * Stand-in for the ad SDK's banner view, which can't fetch ads here: a request is answered at
 * once while the device has a network. It plays nothing, so its lifecycle calls have nothing to
 * start or stop.
 */
public class AdMarvelView extends View {

	public interface AdMarvelViewListener {
		void onRequestAd(AdMarvelView adMarvelView);
		void onReceiveAd(AdMarvelView adMarvelView);
		void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorID, AdMarvelUtils.ErrorReason errorReason);
		void onExpand();
		void onClose();
		void onClickAd(AdMarvelView view, String clickedUrl);
	}

	private AdMarvelViewListener mListener;

	public AdMarvelView(Context context) {
		super(context);
	}

	public void setListener(AdMarvelViewListener listener) {
		mListener = listener;
	}

	public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId) {
		mListener.onRequestAd(this);
		if (AdMarvelUtils.isNetworkAvailable(getContext()))
			mListener.onReceiveAd(this);
		else
			mListener.onFailedToReceiveAd(this, 0, AdMarvelUtils.ErrorReason.NETWORK_CONNECTIVITY_ERROR);
	}

	public void updateCurrentActivity(Activity activity) {
	}

	public void start(Activity activity) {
	}

	public void resume(Activity activity) {
	}

	public void pause(Activity activity) {
	}

	public void stop(Activity activity) {
	}

	public void destroy() {
	}
}
