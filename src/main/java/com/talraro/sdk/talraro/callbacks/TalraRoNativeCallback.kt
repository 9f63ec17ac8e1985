package com.talraro.sdk.talraro.callbacks

import com.mcsdk.core.api.MCAdInfo
import com.mcsdk.core.api.MCNativeAdView

/**
 * Native ad callback with view binding.
 */
open class TalraRoNativeCallback : TalraRoAdCallback() {

    /** Called when native ad view is ready to display */
    open fun onAdLoaded(nativeAdView: MCNativeAdView?, adInfo: MCAdInfo?) {}
}
