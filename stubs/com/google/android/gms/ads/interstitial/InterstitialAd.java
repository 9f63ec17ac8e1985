// Stand-in for AdMob's InterstitialAd: only named as a type.
package com.google.android.gms.ads.interstitial;

public abstract class InterstitialAd {}
