/*
 * Banner ad event hooks with empty default bodies, so implementers override only the events they
 * handle.
 */
package com.talraro.sdk.talraro.callbacks

import com.mcsdk.banner.api.MCAdView

public interface BannerAdCallbacks {
    public fun onAdClicked() {}
    public fun onAdFailedToLoad() {}
    public fun onAdValidate() {}
    public fun onAdImpression() {}
    /**
     * The view is nullable.
     */
    public fun onAdLoaded(view: MCAdView?) {}
    public fun onAdOpened() {}
    public fun onAdClosed() {}
    public fun onAdFailed(message: String?) {}
}
