package com.admarvel.android.ads;

/** Stand-in for the ad SDK's received ad: the stand-in's placeholder ads carry no content. */
public class AdMarvelAd {
}
