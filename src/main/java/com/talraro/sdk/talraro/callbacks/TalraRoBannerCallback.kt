package com.talraro.sdk.talraro.callbacks

import com.mcsdk.core.api.MCAdInfo

/**
 * Banner ad callback with expand/collapse events.
 */
open class TalraRoBannerCallback : TalraRoAdCallback() {

    /**
     * Banner-only events, added on top of the inherited no-op handlers.
     */
    open fun onAdExpanded(adInfo: MCAdInfo?) {}
    open fun onAdCollapsed(adInfo: MCAdInfo?) {}
}
