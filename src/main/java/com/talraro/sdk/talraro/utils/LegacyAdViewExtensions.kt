/*
 * Adapts MCAdView to an older AdView-style API. The pause and resume calls do nothing, and
 * assigning adListener wraps an AdListener in an MCAdViewAdListener that forwards the load,
 * display, hide and click events.
 */
package com.talraro.sdk.talraro.utils

import com.google.android.gms.ads.AdListener
import com.mcsdk.banner.api.MCAdView
import com.mcsdk.banner.api.MCAdViewAdListener
import com.mcsdk.core.api.MCAdInfo
import com.mcsdk.core.api.MCError

fun isFullScreenCappingEnabled(): Boolean = InterstitialState.isInterAndOpenAdShowCappingActive()

fun MCAdView.pause() = Unit

fun MCAdView.resume() = Unit

/**
 * The getter always returns null, so the listener cannot be read back. Setting null installs a
 * listener that ignores every event, and load-failure, display-failure, expand and collapse events
 * are never forwarded.
 */
var MCAdView.adListener: AdListener?
    get() = null
    set(value) {
        setListener(object : MCAdViewAdListener {
            override fun onAdLoaded(info: MCAdInfo) = value?.onAdLoaded() ?: Unit
            override fun onAdLoadFailed(error: MCError) = Unit
            override fun onAdDisplayed(info: MCAdInfo) = value?.onAdImpression() ?: Unit
            override fun onAdHidden(info: MCAdInfo) = value?.onAdClosed() ?: Unit
            override fun onAdClicked(info: MCAdInfo) = value?.onAdClicked() ?: Unit
            override fun onAdDisplayFailed(info: MCAdInfo, error: MCError) = Unit
            override fun onAdExpanded(info: MCAdInfo) = Unit
            override fun onAdCollapsed(info: MCAdInfo) = Unit
        })
    }
