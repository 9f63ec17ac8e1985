// Stand-in for AdMob's AppOpenAd: only named as a type.
package com.google.android.gms.ads.appopen;

public abstract class AppOpenAd {}
