/*
 * Loads an interstitial for a placement, then shows it from inside the same listener once loading
 * reports success.
 */
package com.talraro.sdk.talraro.howtouse

import android.app.Activity
import com.talraro.sdk.talraro.callbacks.FullScreenAdListener
import com.talraro.sdk.talraro.intertesialAds.InterstitialAdUtils

object InterstitialHowToUse {

    fun loadAndShow(activity: Activity, placementId: String) {

        val interstitialAdUtils = InterstitialAdUtils(activity, "ExampleScreen")

        interstitialAdUtils.loadInterAd(placementId, true, object : FullScreenAdListener {
            override fun onShow() {
                super.onShow()
            }

            override fun onDismiss() {
                super.onDismiss()
            }

            override fun onFailed(errorMessage: String?) {
                super.onFailed(errorMessage)
            }

            override fun onClick() {
                super.onClick()
            }

            // This override does not call super. It shows the ad only if isReady confirms the
            // placement. It passes this listener again, so the display, click, dismiss and failure
            // events come back to the same object.
            override fun onLoaded() {
                if (interstitialAdUtils.isReady(placementId)) {
                    interstitialAdUtils.showInterAd(placementId, this)

                }
            }

        })
    }
}
