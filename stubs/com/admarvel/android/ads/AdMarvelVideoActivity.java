package com.admarvel.android.ads;

import android.app.Activity;

/** Stand-in for the ad SDK's video ad screen: the stand-in serves no video ads, so nothing starts it. */
public class AdMarvelVideoActivity extends Activity {
}
