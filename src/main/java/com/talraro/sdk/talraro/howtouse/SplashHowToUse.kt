/*
 * Loads a splash ad with a timeout of 20000 and shows it in the container as soon as loading
 * succeeds.
 */
package com.talraro.sdk.talraro.howtouse

import android.app.Activity
import android.view.ViewGroup
import com.talraro.sdk.talraro.callbacks.SplashAdCallbacks
import com.talraro.sdk.talraro.splash_ads.SplashAdUtils

object SplashHowToUse {

    fun loadAndShow(activity: Activity, placementId: String, container: ViewGroup) {

        // Splash ad timeout
        SplashAdUtils(activity, "SplashActivity").setTimeout(20000).apply {
            // Inside apply the receiver is the SplashAdUtils, so the showSplashAd call below runs
            // on the same instance that loaded the ad.
            loadSplashAd(placementId, true, object : SplashAdCallbacks {

                override fun onAdLoaded() {
                    // Here this is the callback object itself, so the show, click, skip, dismiss
                    // and timeout events go to the same overrides below.
                    showSplashAd(container, this)
                }

                override fun onAdFailed(message: String?) {
                    super.onAdFailed(message)
                }

                override fun onAdShow() {
                    super.onAdShow()
                }

                override fun onAdDismiss() {
                    super.onAdDismiss()
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                }

                override fun onAdSkip() {
                    super.onAdSkip()
                }

                override fun onAdTimeOver() {
                    super.onAdTimeOver()
                }
            })
        }

    }
}
