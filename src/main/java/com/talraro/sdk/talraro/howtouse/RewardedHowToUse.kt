/*
 * Loads a rewarded ad for a placement with a RewardCallbacks object that covers the load, display,
 * click, video and reward stages.
 */
package com.talraro.sdk.talraro.howtouse

import android.app.Activity
import com.talraro.sdk.talraro.callbacks.RewardCallbacks
import com.talraro.sdk.talraro.rewarded_ads.RewardAdUtils

object RewardedHowToUse {

    fun load(activity: Activity, placementId: String) {
        val rewardAd = RewardAdUtils(activity, "ExampleScreen")
        // Every override only calls the RewardCallbacks default, so none changes behavior. Load
        // results arrive through onAdLoaded, onAdLoadFinished and onAdFailed, and display problems
        // through onAdDisplayFailed. Video progress comes through onRewardVideoStarted and
        // onRewardVideoCompleted, and the reward outcome through onRewardEarned or onRewardFailed.
        rewardAd.loadRewardAd(placementId, true, object : RewardCallbacks {
            override fun onAdLoaded() {
                super.onAdLoaded()
            }

            override fun onAdLoadFinished() {
                super.onAdLoadFinished()
            }

            override fun onAdFailed(message: String?) {
                super.onAdFailed(message)
            }

            override fun onAdValidate() {
                super.onAdValidate()
            }

            override fun onAdShow() {
                super.onAdShow()
            }

            override fun onAdDismiss() {
                super.onAdDismiss()
            }

            override fun onAdDisplayFailed(message: String?) {
                super.onAdDisplayFailed(message)
            }

            override fun onAdClicked() {
                super.onAdClicked()
            }

            override fun onRewardVideoStarted() {
                super.onRewardVideoStarted()
            }

            override fun onRewardVideoCompleted() {
                super.onRewardVideoCompleted()
            }

            override fun onRewardEarned() {
                super.onRewardEarned()
            }

            override fun onRewardFailed() {
                super.onRewardFailed()
            }

        })
    }
}
