// Stand-in for AdMob's AdListener: the four callbacks the project forwards, empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdImpression() {}

    public void onAdClosed() {}

    public void onAdClicked() {}
}
