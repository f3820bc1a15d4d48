package com.admarvel.android.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad SDK's full-screen ad screen: one solid colour with the word "Ad" and a
 * close control. Close or Back tells the listener, which finishes this screen.
 */
public class AdMarvelActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Color.rgb(0x1E, 0x3A, 0x8A));
		TextView text = new TextView(this);
		text.setText("Ad");
		text.setTextSize(64);
		text.setTextColor(Color.WHITE);
		layout.addView(text);
		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(v -> close());
		layout.addView(close);
		setContentView(layout);
		AdMarvelInterstitialAds.sListener.onAdmarvelActivityLaunched(this);
	}

	@Override
	public void onBackPressed() {
		close();
	}

	private void close() {
		AdMarvelInterstitialAds.sState = AdMarvelInterstitialAds.AdState.CLOSED;
		AdMarvelInterstitialAds.sListener.onCloseInterstitialAd();
	}
}
