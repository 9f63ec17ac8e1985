/*
 * Rewarded ad event hooks covering loading, display, video progress and reward outcome; each
 * defaults to a no-op, so implementers override only what they need.
 */
package com.talraro.sdk.talraro.callbacks

public interface RewardCallbacks {
    public fun onAdLoaded() {}
    public fun onAdLoadFinished() {}
    public fun onAdFailed(message: String?) {}
    public fun onAdValidate() {}
    public fun onAdShow() {}
    public fun onAdDismiss() {}
    public fun onAdDisplayFailed(message: String?) {}
    public fun onAdClicked() {}
    public fun onRewardVideoStarted() {}
    public fun onRewardVideoCompleted() {}
    public fun onRewardEarned() {}
    public fun onRewardFailed() {}
}
