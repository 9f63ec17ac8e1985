/*
 * Open base of ad event hooks extended by the banner, native, rewarded and splash callback
 * classes.
 */
package com.talraro.sdk.talraro.callbacks

import com.talraro.sdk.talraro.models.TalraRoError
import com.mcsdk.core.api.MCAdInfo

/**
 * Base callback for all TalraRo ad types.
 */
open class TalraRoAdCallback {

    open fun onAdLoaded(adInfo: MCAdInfo?) {}
    open fun onAdDisplayed(adInfo: MCAdInfo?) {}
    open fun onAdHidden(adInfo: MCAdInfo?) {}
    open fun onAdClicked(adInfo: MCAdInfo?) {}
    /**
     * Load failures carry only the error, with no ad info.
     */
    open fun onAdLoadFailed(error: TalraRoError) {}
    open fun onAdDisplayFailed(adInfo: MCAdInfo?, error: TalraRoError) {}
    open fun onAdRevenuePaid(adInfo: MCAdInfo?) {}
}
