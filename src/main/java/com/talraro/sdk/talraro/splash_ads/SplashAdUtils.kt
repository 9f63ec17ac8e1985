/*
 * Wraps TalraRoSplashAds for a single screen. loadSplashAd checks TalraRoAdGate, remembers the ads
 * key and starts a fetch; showSplashAd and isReady then act on that remembered key. Events from
 * TalraRoSplashCallback are mapped onto the simpler SplashAdCallbacks, and errors are reduced to
 * their fullMessage text. The activity is held weakly, so each call re-reads it and may pass null
 * onward. The intended order is setTimeout, loadSplashAd, showSplashAd, destroy; setTimeout only
 * affects loads started after it.
 */
package com.talraro.sdk.talraro.splash_ads

import android.app.Activity
import android.view.ViewGroup
import com.talraro.sdk.talraro.callbacks.TalraRoSplashCallback
import com.talraro.sdk.talraro.callbacks.SplashAdCallbacks
import com.talraro.sdk.talraro.models.TalraRoError
import com.talraro.sdk.talraro.splash.TalraRoSplashAds
import com.talraro.sdk.talraro.utils.TalraRoAdGate
import com.mcsdk.core.api.MCAdInfo
import java.lang.ref.WeakReference

/**
 * Helper wrapper for Splash ads.
 */
class SplashAdUtils(activity: Activity?, private val screenName: String?) {

    /**
     * Weak so this helper never keeps a finished activity alive; get() returns null once the
     * activity has been collected.
     */
    private val activity = WeakReference(activity)
    /**
     * Set by each load that passes the gate, before its result is known, so a later failed load
     * still replaces the key used by showSplashAd and isReady; it is null until the first such
     * load.
     */
    private var lastLoadedAdsKey: String? = null
    /**
     * Fetch timeout in milliseconds passed to TalraRoSplashAds.load; 20000 means 20 seconds unless
     * setTimeout changes it.
     */
    private var timeoutMs: Int = 20000

    /** Optional timeout for splash ad fetch. */
    fun setTimeout(timeoutMs: Int): SplashAdUtils {
        this.timeoutMs = timeoutMs
        return this
    }

    /* ------------------------------------------------------------------ */
    /* Load                                                               */
    /* ------------------------------------------------------------------ */

    fun loadSplashAd(
        adsKey: String?,
        remoteConfig: Boolean,
        callbacks: SplashAdCallbacks?
    ): SplashAdUtils {
        val activityRef = activity.get()

        if (!TalraRoAdGate.canLoad(
                context = activityRef,
                remoteConfig = remoteConfig,
                activity = activityRef,
                screenName = screenName,
                format = "Splash"
            )
        ) {
            // A refused load reports through onAdFailed and leaves lastLoadedAdsKey unchanged, so
            // show still targets any earlier key.
            callbacks?.onAdFailed("Remote config disabled, network unavailable, purchased, or activity invalid")
            return this
        }

        lastLoadedAdsKey = adsKey

        // Returns at once and the outcome arrives through this callback; onAdTimeOver is forwarded
        // apart from onAdFailed so callers can tell a timeout from an error.
        TalraRoSplashAds.load(
            context = activityRef,
            placementId = adsKey,
            timeoutMs = timeoutMs,
            callback = object : TalraRoSplashCallback() {
                override fun onAdLoaded(adInfo: MCAdInfo?) {
                    callbacks?.onAdLoaded()
                }

                override fun onAdLoadFailed(error: TalraRoError) {
                    callbacks?.onAdFailed(error.fullMessage)
                }

                override fun onAdTimeOver() {
                    callbacks?.onAdTimeOver()
                }
            }
        )

        return this
    }

    /* ------------------------------------------------------------------ */
    /* Show                                                               */
    /* ------------------------------------------------------------------ */

    /**
     * Shows the splash ad loaded for the last ads key.
     *
     * @param adContainer ViewGroup where splash UI will be attached
     * @param callbacks unified UI callbacks
     * @return the result of the show request
     */
    fun showSplashAd(
        adContainer: ViewGroup?,
        callbacks: SplashAdCallbacks?
    ): Boolean {
        val activityRef = activity.get()

        // Show does not consult the gate and uses the key of the last accepted load; the Boolean
        // from TalraRoSplashAds.show is returned unchanged, while display failures after that
        // arrive through onAdFailed.
        val adAvailable = TalraRoSplashAds.show(
            activity = activityRef,
            container = adContainer,
            placementId = lastLoadedAdsKey,
            callback = object : TalraRoSplashCallback() {
                override fun onAdDisplayed(adInfo: MCAdInfo?) {
                    callbacks?.onAdShow()
                }

                override fun onAdHidden(adInfo: MCAdInfo?) {
                    callbacks?.onAdDismiss()
                }

                override fun onAdClicked(adInfo: MCAdInfo?) {
                    callbacks?.onAdClicked()
                }

                override fun onAdDisplayFailed(adInfo: MCAdInfo?, error: TalraRoError) {
                    callbacks?.onAdFailed(error.fullMessage)
                }
            }
        )

        return adAvailable
    }

    /* ------------------------------------------------------------------ */
    /* Lifecycle                                                          */
    /* ------------------------------------------------------------------ */

    /** Checks whether splash ad is ready. */
    fun isReady(): Boolean =
        TalraRoSplashAds.isReady(lastLoadedAdsKey)

    /** Destroys the splash ad. */
    fun destroy() {
        // No key is passed here, unlike load, show and isReady.
        TalraRoSplashAds.destroy()
    }
}
