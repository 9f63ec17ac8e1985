/*
 * Keeps at most one app-open ad alive, together with the placement id it was created for. A load
 * builds a new ad with its own timeout and destroys the previous one. It then records the id,
 * attaches event and revenue listeners and starts loading. A show only proceeds for the recorded
 * id and a ready ad, and it rebinds events to the show callback. The listener passes events on,
 * adds paired callbacks for display, hide and timeout, and logs failures.
 */
package com.talraro.sdk.talraro.splash

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.talraro.sdk.talraro.callbacks.TalraRoSplashCallback
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.models.TalraRoError
import com.mcsdk.core.api.MCAdInfo
import com.mcsdk.core.api.MCError
import com.mcsdk.splash.api.MCAppOpenAd
import com.mcsdk.splash.api.MCAppOpenAdListener

object TalraRoSplashAds {
    /**
     * Replaced on every accepted load and nulled by destroy.
     */
    private var ad: MCAppOpenAd? = null
    /**
     * Always set together with the ad field, so the id describes whichever ad is current.
     */
    private var loadedPlacementId: String? = null

    @JvmStatic
    fun load(
        context: Context?,
        placementId: String?,
        timeoutMs: Int = 20000,
        callback: TalraRoSplashCallback? = null
    ) {
        // A null context or a blank id is reported as error -1, and the current ad stays
        // untouched.
        if (context == null || placementId.isNullOrBlank()) {
            callback?.onAdLoadFailed(TalraRoError(-1, "Context or placement id missing"))
            return
        }

        Logger.log(Category.SPLASH, Level.INFO, "Loading TalraRo splash placement=$placementId timeout=$timeoutMs")

        // The application context is used, so the ad does not hold on to the passed activity or
        // context.
        val splash = MCAppOpenAd(context.applicationContext, placementId, timeoutMs)
        // The old ad is swapped out before the new one has loaded. If the new load fails, there is
        // no ready ad left.
        ad?.destroy()
        ad = splash
        loadedPlacementId = placementId
        splash.setListener(Listener(callback))
        // The revenue listener is bound to the load callback, and show does not replace it.
        splash.setRevenueListener { info -> callback?.onAdRevenuePaid(info) }
        splash.loadAd()
    }

    @JvmStatic
    fun isReady(): Boolean {
        return ad?.isReady ?: false
    }

    @JvmStatic
    fun isReady(placementId: String?): Boolean {
        // Both conditions must hold. For example, with "a" loaded and ready, asking about "b"
        // returns false.
        return placementId == loadedPlacementId && isReady()
    }

    @JvmStatic
    fun show(
        activity: Activity?,
        container: ViewGroup?,
        placementId: String?,
        callback: TalraRoSplashCallback? = null
    ): Boolean {
        val splash = ad
        // Every reason for refusing gives the same "not ready" error -1 and leaves the ad in
        // place.
        if (activity == null || activity.isFinishing || activity.isDestroyed || container == null ||
            placementId != loadedPlacementId || splash == null || !splash.isReady
        ) {
            callback?.onAdDisplayFailed(null, TalraRoError(-1, "Splash ad is not ready"))
            return false
        }

        Logger.log(Category.SPLASH, Level.INFO, "Showing TalraRo splash placement=$placementId")
        // From here on, display events go to the show callback instead of the load callback.
        splash.setListener(Listener(callback))
        splash.showAd(activity, container, null)
        return true
    }

    @JvmStatic
    fun destroy() {
        ad?.destroy()
        ad = null
        loadedPlacementId = null
    }

    private class Listener(
        private val callback: TalraRoSplashCallback?
    ) : MCAppOpenAdListener {
        override fun onAdLoaded(adInfo: MCAdInfo?) {
            callback?.onAdLoaded(adInfo)
        }

        override fun onAdDisplayed(adInfo: MCAdInfo?) {
            callback?.onAdDisplayed(adInfo)
            // Each display also fires onAdShow right after onAdDisplayed.
            callback?.onAdShow()
        }

        override fun onAdHidden(adInfo: MCAdInfo?) {
            callback?.onAdHidden(adInfo)
            // Each hide also fires onAdClose right after onAdHidden.
            callback?.onAdClose()
        }

        override fun onAdClicked(adInfo: MCAdInfo?) {
            callback?.onAdClicked(adInfo)
        }

        override fun onAdLoadFailed(error: MCError?) {
            val talraRoError = TalraRoError.from(error)
            Logger.log(Category.SPLASH, Level.ERROR, "TalraRo splash load failed ${talraRoError.fullMessage}")
            callback?.onAdLoadFailed(talraRoError)
        }

        override fun onAdDisplayFailed(adInfo: MCAdInfo?, error: MCError?) {
            val talraRoError = TalraRoError.from(error)
            Logger.log(Category.SPLASH, Level.ERROR, "TalraRo splash display failed ${talraRoError.fullMessage}")
            callback?.onAdDisplayFailed(adInfo, talraRoError)
        }

        /**
         * A timeout is reported as load failure -2 and then as onAdTimeOver, so a callback that
         * handles only failures still sees it.
         */
        override fun onAdLoadTimeout() {
            val talraRoError = TalraRoError(-2, "Splash load timeout")
            Logger.log(Category.SPLASH, Level.ERROR, "TalraRo splash load timeout ${talraRoError.fullMessage}")
            callback?.onAdLoadFailed(talraRoError)
            callback?.onAdTimeOver()
        }
    }
}
