/*
 * Holds process-wide ad display state: flags that other code sets while an interstitial, open-app
 * ad or dialog is on screen, a weak reference to the current loading dialog, and two capping
 * deadlines. Each activate call turns a duration into an absolute deadline on the elapsed-realtime
 * clock. The matching isActive check compares that deadline with the current clock, so capping
 * ends on its own once time passes.
 */
package com.talraro.sdk.talraro.utils

import android.os.SystemClock
import java.lang.ref.WeakReference

object InterstitialState {
    /**
     * Elapsed-realtime deadline until which regular Interstitial and Open ads are capped
     */
    var interAndOpenAdShowCapping: Long = 0
    /**
     * Deadline for exit interstitials, kept and checked like the one above but independently of
     * it.
     */
    var exitInterAdShowCapping: Long = 0

    /**
     * Capping durations passed to the most recent activation calls.
     */
    var recentAdShowCappingValue: Long = 0
    var exitAdShowCappingValue: Long = 0

    @JvmField var isPresentingInterAd: Boolean = false
    @JvmField var isShowingInterAd: Boolean = false
    @JvmField var isShowingOpenAppAd: Boolean = false
    @JvmField var isShowingAnyDialog: Boolean = false
    @JvmField var loadingAdDialog: WeakReference<LoadingAdDialog>? = null

    fun isPresentingInterAd() = isPresentingInterAd
    fun setPresentingInterAd(value: Boolean) { isPresentingInterAd = value }
    fun isShowingInterAd() = isShowingInterAd
    fun setShowingInterAd(value: Boolean) { isShowingInterAd = value }
    fun isShowingOpenAppAd() = isShowingOpenAppAd
    fun setShowingOpenAppAd(value: Boolean) { isShowingOpenAppAd = value }
    fun isShowingAnyDialog() = isShowingAnyDialog
    fun setShowingAnyDialog(value: Boolean) { isShowingAnyDialog = value }
    fun getLoadingAdDialog() = loadingAdDialog
    fun setLoadingAdDialog(value: WeakReference<LoadingAdDialog>?) { loadingAdDialog = value }

    /**
     * True only while the deadline is still ahead of the clock; a cleared deadline of 0 never
     * reads as active.
     */
    fun isInterAndOpenAdShowCappingActive(): Boolean {
        val now = SystemClock.elapsedRealtime()
        return interAndOpenAdShowCapping > now
    }

    fun isExitInterAdShowCappingActive(): Boolean {
        val now = SystemClock.elapsedRealtime()
        return exitInterAdShowCapping > now
    }

    /**
     * A duration of zero or less clears the cap at once. For example, 30000 at clock 100000 sets
     * the deadline to 130000, and capping stays active until then.
     */
    fun activateInterAndOpenAdShowCapping(durationMs: Long) {
        recentAdShowCappingValue = durationMs
        interAndOpenAdShowCapping =
            if (durationMs > 0) SystemClock.elapsedRealtime() + durationMs else 0
    }

    fun activateExitInterAdShowCapping(durationMs: Long) {
        exitAdShowCappingValue = durationMs
        exitInterAdShowCapping =
            if (durationMs > 0) SystemClock.elapsedRealtime() + durationMs else 0
    }
}
