package com.talraro.sdk.talraro.callbacks

import com.mcsdk.core.api.MCAdInfo
import com.mcsdk.core.api.MCReward

/**
 * Rewarded ad callback.
 */
open class TalraRoRewardedCallback : TalraRoAdCallback() {

    /** User successfully earned a reward */
    open fun onUserRewarded(adInfo: MCAdInfo?, reward: MCReward?) {}

    /** Reward callback failed */
    open fun onUserRewardFailed(adInfo: MCAdInfo?) {}

    /**
     * Both default to no-ops; adInfo may be null, so overrides must check it.
     */
    open fun onRewardedVideoStarted(adInfo: MCAdInfo?) {}
    open fun onRewardedVideoCompleted(adInfo: MCAdInfo?) {}

    /** Called when a rewarded ad finishes loading. */
    open fun onAdLoadFinished() {}
}
