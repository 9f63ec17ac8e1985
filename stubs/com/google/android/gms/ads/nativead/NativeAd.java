// Stand-in for AdMob's NativeAd: only named as a type.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {}
