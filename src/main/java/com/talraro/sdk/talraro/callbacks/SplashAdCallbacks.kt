/*
 * Splash ad event hooks, including skip and time-over events; all default to doing nothing.
 */
package com.talraro.sdk.talraro.callbacks

public interface SplashAdCallbacks {
    public fun onAdLoaded() {}
    public fun onAdFailed(message: String?) {}
    public fun onAdShow() {}
    public fun onAdDismiss() {}
    public fun onAdClicked() {}
    public fun onAdSkip() {}
    public fun onAdTimeOver() {}
}
