/*
 * Keeps one interstitial slot per InterstitialAdType, each holding an MCInterstitialAd, its
 * placement id, load flags, a pending reload and the caller's callback. load creates or reuses the
 * slot's ad and starts a request through loadCurrent, and show displays the ad only when the
 * placement matches and the ad is ready. Listener forwards SDK events to whichever callback the
 * slot holds at that moment. After a display, hide or failure, it schedules a reload on the main
 * looper if rescheduling is on. destroy clears a slot and marks it destroyed, so later reloads do
 * nothing until load is called again.
 */
package com.talraro.sdk.talraro.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.talraro.sdk.talraro.callbacks.TalraRoAdCallback
import com.talraro.sdk.talraro.intertesialAds.InterstitialAdType
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.models.TalraRoError
import com.mcsdk.core.api.MCAdInfo
import com.mcsdk.core.api.MCAdListener
import com.mcsdk.core.api.MCError
import com.mcsdk.interstitial.api.MCInterstitialAd

object TalraRoInterstitialAds {
    /**
     * Reload delays: 1 s after an ad is displayed or hidden, and 30 s after a failed load or show.
     */
    private const val NORMAL_RELOAD_DELAY_MS = 1_000L
    private const val FAILURE_RELOAD_DELAY_MS = 30_000L

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Every enum entry gets a slot up front, and slot() still creates one with getOrPut if an
     * entry is missing.
     */
    private val slots = InterstitialAdType.entries.associateWith { Slot() }.toMutableMap()

    @JvmStatic
    @JvmOverloads
    fun setRescheduleEnabled(enabled: Boolean, adType: InterstitialAdType = InterstitialAdType.DEFAULT_AD) {
        // Slots start with rescheduleEnabled false, so no automatic reloads happen until this
        // enables them. Disabling also removes a reload that is already posted.
        val slot = slot(adType)
        slot.rescheduleEnabled = enabled
        if (!enabled) {
            cancelPendingReload(slot)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun load(
        context: Context?,
        placementId: String?,
        callback: TalraRoAdCallback? = null,
        adType: InterstitialAdType = InterstitialAdType.DEFAULT_AD,
    ) {
        // A blank id such as "  " counts as missing. The failure is reported at once and the slot
        // is left untouched.
        if (context == null || placementId.isNullOrBlank()) {
            callback?.onAdLoadFailed(TalraRoError(-1, "Context or placement id missing"))
            return
        }

        val slot = slot(adType)
        // The callback is replaced even on the early returns below, so later SDK events reach this
        // caller. Clearing destroyed lets a destroyed slot load again.
        slot.callback = callback
        slot.destroyed = false
        cancelPendingReload(slot)

        // When the same placement is already ready, onAdLoaded is reported right away with null
        // instead of the SDK's ad info.
        if (slot.ad?.isReady == true && slot.placementId == placementId) {
            Logger.log(Category.FullScreenAd, Level.DEBUG, "$adType full screen ad already loaded or processing load request")
            callback?.onAdLoaded(null)
            return
        }

        // When the same placement is still loading, this returns without a callback. The result
        // arrives later through Listener to the callback stored above.
        if (slot.loading && slot.placementId == placementId) {
            Logger.log(Category.FullScreenAd, Level.DEBUG, "$adType full screen ad already loaded or processing load request")
            return
        }

        Logger.log(Category.FullScreenAd, Level.DEBUG, "full screen ad requesting with:$placementId")
        // A different placement replaces the old ad, so the old one is destroyed first, with the
        // load it may still have in flight.
        slot.ad?.destroy()
        // The flag is reset because the new ad has not started loading; left true, loadCurrent
        // would skip the request.
        slot.loading = false
        slot.ad = MCInterstitialAd(context.applicationContext, placementId)
        slot.placementId = placementId
        // The listener is keyed by ad type, not by ad instance, and looks up the slot on every
        // event.
        slot.ad?.setListener(Listener(adType))
        // The callback is read when revenue is reported, so it goes to the most recently stored
        // callback.
        slot.ad?.setRevenueListener { mcAdInfo ->
            slot.callback?.onAdRevenuePaid(mcAdInfo)
        }

        loadCurrent(adType, "initial load")
    }

    @JvmStatic
    @JvmOverloads
    fun isReady(adType: InterstitialAdType = InterstitialAdType.DEFAULT_AD): Boolean {
        return slot(adType).ad?.isReady == true
    }

    @JvmStatic
    @JvmOverloads
    fun isReady(placementId: String?, adType: InterstitialAdType = InterstitialAdType.DEFAULT_AD): Boolean {
        val slot = slot(adType)
        // A null placementId can match only a slot with no placement, and such a slot has no ad,
        // so the result is false.
        return placementId == slot.placementId && slot.ad?.isReady == true
    }

    @JvmStatic
    @JvmOverloads
    fun isLoading(adType: InterstitialAdType = InterstitialAdType.DEFAULT_AD): Boolean {
        return slot(adType).loading
    }

    @JvmStatic
    @JvmOverloads
    fun show(
        activity: Activity?,
        placementId: String?,
        callback: TalraRoAdCallback? = null,
        adType: InterstitialAdType = InterstitialAdType.DEFAULT_AD,
    ): Boolean {
        val slot = slot(adType)
        // The callback is stored even when the show is rejected below.
        slot.callback = callback
        val ad = slot.ad

        // A rejected show reports a display failure with null ad info, returns false and schedules
        // no reload.
        if (activity == null ||
            activity.isFinishing || activity.isDestroyed ||
            placementId != slot.placementId ||
            ad == null ||
            !ad.isReady
        ) {
            callback?.onAdDisplayFailed(null, TalraRoError(-1, "Interstitial is not ready"))
            return false
        }

        // Returning true only means showAd was called; the outcome comes later through
        // onAdDisplayed or onAdDisplayFailed.
        ad.showAd(activity, null)
        return true
    }

    @JvmStatic
    @JvmOverloads
    fun destroy(adType: InterstitialAdType = InterstitialAdType.DEFAULT_AD) {
        val slot = slot(adType)
        // With destroyed set, loadCurrent and scheduleReload return early, even from a reload
        // runnable that is already running.
        slot.destroyed = true
        cancelPendingReload(slot)
        slot.ad?.destroy()
        slot.ad = null
        slot.placementId = null
        slot.loading = false
        slot.callback = null
    }

    @JvmStatic
    fun destroyAll() {
        InterstitialAdType.entries.forEach { adType ->
            destroy(adType)
        }
    }

    private fun slot(adType: InterstitialAdType): Slot {
        return slots.getOrPut(adType) { Slot() }
    }

    private fun loadCurrent(adType: InterstitialAdType, reason: String) {
        val slot = slot(adType)
        val ad = slot.ad
        // Setting loading before loadAd makes repeated calls skip until onAdLoaded or
        // onAdLoadFailed clears it.
        if (slot.destroyed || ad == null) return
        if (slot.loading || ad.isReady) {
            Logger.log(Category.FullScreenAd, Level.DEBUG, "$adType full screen ad already loaded or processing load request")
            return
        }

        slot.loading = true
        Logger.log(Category.FullScreenAd, Level.DEBUG, "low ad id ${slot.placementId}")
        ad.loadAd()
    }

    private fun scheduleReload(adType: InterstitialAdType, reason: String, delayMs: Long) {
        val slot = slot(adType)
        // Only one reload can be pending per slot. If onAdDisplayed posts one and onAdHidden
        // follows within 1 s, the second request is dropped.
        if (!slot.rescheduleEnabled || slot.destroyed || slot.ad == null || slot.pendingReload != null) return

        val reload = Runnable {
            // The field is cleared before loading so that a failure of this load can schedule the
            // next reload.
            slot.pendingReload = null
            loadCurrent(adType, reason)
        }
        slot.pendingReload = reload
        mainHandler.postDelayed(reload, delayMs)
    }

    private fun cancelPendingReload(slot: Slot) {
        // removeCallbacks needs the same Runnable instance that was posted.
        slot.pendingReload?.let(mainHandler::removeCallbacks)
        slot.pendingReload = null
    }

    private class Listener(private val adType: InterstitialAdType) : MCAdListener {
        override fun onAdLoaded(adInfo: MCAdInfo?) {
            val slot = slot(adType)
            slot.loading = false
            Logger.log(Category.FullScreenAd, Level.DEBUG, "$adType full screen ad loaded")
            slot.callback?.onAdLoaded(adInfo)
        }

        override fun onAdDisplayed(adInfo: MCAdInfo?) {
            Logger.log(Category.FullScreenAd, Level.DEBUG, "$adType full screen ad show")
            slot(adType).callback?.onAdDisplayed(adInfo)
            // If the shown ad still reports isReady, loadCurrent skips this reload.
            scheduleReload(adType, "onAdDisplayed", NORMAL_RELOAD_DELAY_MS)
        }

        override fun onAdHidden(adInfo: MCAdInfo?) {
            Logger.log(Category.FullScreenAd, Level.DEBUG, "$adType full screen ad dismiss")
            slot(adType).callback?.onAdHidden(adInfo)
            scheduleReload(adType, "onAdHidden", NORMAL_RELOAD_DELAY_MS)
        }

        override fun onAdClicked(adInfo: MCAdInfo?) {
            Logger.log(Category.FullScreenAd, Level.DEBUG, "$adType full screen ad clicked")
            slot(adType).callback?.onAdClicked(adInfo)
        }

        override fun onAdLoadFailed(error: MCError?) {
            val slot = slot(adType)
            slot.loading = false
            val talraRoError = TalraRoError.from(error)
            Logger.log(Category.FullScreenAd, Level.ERROR, "$adType full screen ad failed:${talraRoError.message}")
            slot.callback?.onAdLoadFailed(talraRoError)
            // Failed loads retry after 30 s, but only while rescheduling is enabled and the slot
            // is not destroyed.
            scheduleReload(adType, "onAdLoadFailed", FAILURE_RELOAD_DELAY_MS)
        }

        override fun onAdDisplayFailed(adInfo: MCAdInfo?, error: MCError?) {
            val slot = slot(adType)
            // Clearing loading here lets the scheduled reload reach loadAd.
            slot.loading = false
            val talraRoError = TalraRoError.from(error)
            Logger.log(Category.FullScreenAd, Level.ERROR, "$adType full screen ad failed to show:${talraRoError.message}")
            slot.callback?.onAdDisplayFailed(adInfo, talraRoError)
            scheduleReload(adType, "onAdDisplayFailed", FAILURE_RELOAD_DELAY_MS)
        }
    }

    /**
     * Mutable state for one ad type. Its fields are read and written directly by the object's
     * methods and by Listener.
     */
    private data class Slot(
        var ad: MCInterstitialAd? = null,
        var placementId: String? = null,
        var loading: Boolean = false,
        var destroyed: Boolean = false,
        var pendingReload: Runnable? = null,
        var rescheduleEnabled: Boolean = false,
        var callback: TalraRoAdCallback? = null,
    )
}
