/*
 * Wraps the shared reward ad manager so callers can load, query, show and destroy one rewarded ad
 * at a time. The placement id is never handed to the manager. It is only remembered locally and
 * used to gate the query and show calls. A load rejects blank ids and overlapping requests, sets
 * the loading flag and records the id. It then installs a listener whose load outcomes clear the
 * flag, merges the user fields into the load extras and starts the load. A show re-checks the
 * activity, the placement and readiness, then swaps in a listener for the show callback.
 */
package com.talraro.sdk.talraro.rewarded

import android.app.Activity
import com.talraro.sdk.talraro.callbacks.TalraRoRewardedCallback
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.models.TalraRoError
import com.mcsdk.core.api.MCAdInfo
import com.mcsdk.core.api.MCError
import com.mcsdk.core.api.MCReward
import com.mcsdk.reward.api.MCRewardAdManager
import com.mcsdk.reward.api.MCRewardAdManagerListener

object TalraRoRewardedAds {
    /**
     * Set by load and cleared by any load outcome or by destroy; while it is true, further load
     * calls do nothing.
     */
    @Volatile
    private var isLoading = false

    /**
     * Holds the id from the last load that got past both guards. It is the default id for the
     * query and show calls and is cleared by destroy.
     */
    @Volatile
    private var lastPlacementId: String? = null

    @JvmStatic
    fun load(
        placementId: String?,
        callback: TalraRoRewardedCallback? = null,
        userId: String? = null,
        userCustomData: String? = null,
        extraParameter: Map<String, String>? = null,
        loadExtraParameter: Map<String, Any?>? = null
    ) {
        // A null, empty or whitespace-only id is reported as error -1 and leaves both fields
        // untouched.
        if (placementId.isNullOrBlank()) {
            callback?.onAdLoadFailed(TalraRoError(-1, "Rewarded placement id missing"))
            return
        }
        // The rejected call returns without reporting anything, and its callback is never
        // registered, so it receives no events.
        if (isLoading) {
            Logger.log(Level.DEBUG, Category.RewardedAd, "reward ad already in loading process")
            return
        }
        lastPlacementId = placementId
        isLoading = true
        Logger.log(Level.DEBUG, Category.RewardedAd, "reward ad requesting with:$placementId")
        Logger.log(Level.DEBUG, Category.RewardedAd, "low ad id $placementId")

        val manager = MCRewardAdManager.getInstance()
        // Each load replaces the manager's listener, so an earlier caller's callback stops
        // receiving events.
        manager.setListener(Listener(callback) {
            isLoading = false
        })

        // The user fields are written after putAll, so they win. For example, extras holding
        // user_id "a" plus userId "b" send "b", while a blank userId keeps "a".
        val mergedLoadExtra = HashMap<String, Any?>()
        loadExtraParameter?.let { mergedLoadExtra.putAll(it) }
        if (!userId.isNullOrBlank()) {
            mergedLoadExtra["user_id"] = userId
        }
        if (!userCustomData.isNullOrBlank()) {
            mergedLoadExtra["user_custom_data"] = userCustomData
        }
        // The load extras are only set when at least one entry exists.
        if (mergedLoadExtra.isNotEmpty()) {
            manager.setLoadExtraParameter(mergedLoadExtra)
        }
        if (!extraParameter.isNullOrEmpty()) {
            manager.setExtraParameter(HashMap(extraParameter))
        }

        manager.load()
    }

    @JvmStatic
    fun isReady(placementId: String? = lastPlacementId): Boolean {
        // Passing null, or the id that was last loaded, defers to the manager. Any other id
        // returns false, so with "p1" loaded, asking about "p2" gives false.
        if (placementId != null && placementId != lastPlacementId) return false
        return MCRewardAdManager.getInstance().isReady
    }

    @JvmStatic
    fun isLoading(placementId: String? = lastPlacementId): Boolean {
        // Uses the same gating as isReady, then reports the local flag instead of asking the
        // manager.
        if (placementId != null && placementId != lastPlacementId) return false
        return isLoading
    }

    @JvmStatic
    fun show(
        activity: Activity?,
        placementId: String? = lastPlacementId,
        callback: TalraRoRewardedCallback? = null
    ): Boolean {
        // The checks run in a fixed order: activity, then placement, then readiness. Each failure
        // reports error -1 through the given callback, and the manager is never touched.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            callback?.onAdDisplayFailed(null, TalraRoError(-1, "Activity is invalid"))
            return false
        }
        if (placementId != null && placementId != lastPlacementId) {
            callback?.onAdDisplayFailed(null, TalraRoError(-1, "Rewarded placement id mismatch"))
            return false
        }
        if (!MCRewardAdManager.getInstance().isReady) {
            callback?.onAdDisplayFailed(null, TalraRoError(-1, "Rewarded ad is not ready"))
            return false
        }

        Logger.log(Level.DEBUG, Category.RewardedAd, "reward ad show")
        val manager = MCRewardAdManager.getInstance()
        // Swapping in the show callback sends display and reward events to it; the callback given
        // to load no longer hears anything.
        manager.setListener(Listener(callback) {
            isLoading = false
        })
        manager.show(activity)
        return true
    }

    @JvmStatic
    fun destroy() {
        // Resetting both fields after destroying the manager lets the next load pass the loading
        // guard.
        MCRewardAdManager.getInstance().destroy()
        isLoading = false
        lastPlacementId = null
        Logger.log(Level.DEBUG, Category.RewardedAd, "reward ad destroyed")
    }

    // Forwards manager events to the callback; load outcomes also clear the loading flag.
    private class Listener(
        private val callback: TalraRoRewardedCallback?,
        private val finishLoading: () -> Unit
    ) : MCRewardAdManagerListener {
        override fun onAdLoaded(adInfo: MCAdInfo?) {
            finishLoading()
            callback?.onAdLoaded(adInfo)
        }

        override fun onAdLoadFailed(error: MCError?) {
            finishLoading()
            callback?.onAdLoadFailed(TalraRoError.from(error))
        }

        override fun onAdLoadFinished() {
            finishLoading()
            callback?.onAdLoadFinished()
        }

        override fun onAdDisplayed(adInfo: MCAdInfo?) = callback?.onAdDisplayed(adInfo) ?: Unit
        override fun onAdHidden(adInfo: MCAdInfo?) = callback?.onAdHidden(adInfo) ?: Unit
        override fun onAdClicked(adInfo: MCAdInfo?) = callback?.onAdClicked(adInfo) ?: Unit
        override fun onAdDisplayFailed(adInfo: MCAdInfo?, error: MCError?) =
            callback?.onAdDisplayFailed(adInfo, TalraRoError.from(error)) ?: Unit

        override fun onAdRevenuePaid(adInfo: MCAdInfo?) = callback?.onAdRevenuePaid(adInfo) ?: Unit
        override fun onUserRewarded(adInfo: MCAdInfo?, reward: MCReward?) =
            callback?.onUserRewarded(adInfo, reward) ?: Unit

        override fun onUserRewardFailed(adInfo: MCAdInfo?) =
            callback?.onUserRewardFailed(adInfo) ?: Unit

        override fun onRewardedVideoStarted(adInfo: MCAdInfo?) =
            callback?.onRewardedVideoStarted(adInfo) ?: Unit

        override fun onRewardedVideoCompleted(adInfo: MCAdInfo?) =
            callback?.onRewardedVideoCompleted(adInfo) ?: Unit
    }
}
