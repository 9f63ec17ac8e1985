/*
 * Native ad event hooks with empty default bodies.
 */
package com.talraro.sdk.talraro.callbacks

import com.mcsdk.core.api.MCNativeAdView

public interface NativeListener {
    public fun nativeAdLoaded(nativeAdView: MCNativeAdView?) {}
    public fun nativeAdFailed() {}
    /**
     * Unless overridden, forwards to the no-argument variant, dropping the message.
     */
    public fun nativeAdFailed(message: String?) = nativeAdFailed()
    public fun nativeAdValidate(message: String) {}
    public fun nativeAdClicked() {}
    public fun nativeAdImpression() {}
}
