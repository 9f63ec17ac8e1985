/*
 * Shows how to load a banner placement into a container. It builds a BannerAdUtils tagged with a
 * screen name, turns the shimmer on, then calls loadBanner with the placement, container, optional
 * loading view and a callback object. The setup calls are chained, so setShimmerShow must return
 * the utility itself for loadBanner to run on it.
 */
package com.talraro.sdk.talraro.howtouse

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.talraro.sdk.talraro.banner_ads.BannerAdUtils
import com.talraro.sdk.talraro.callbacks.BannerAdCallbacks
import com.mcsdk.banner.api.MCAdView

object BannerHowToUse {

    fun load(activity: Activity, placementId: String, container: ViewGroup, loadingView: View?) {
        val bannerAdUtils = BannerAdUtils(activity, "ExampleScreen")

        bannerAdUtils.setShimmerShow(true, null).loadBanner(placementId, true, container, loadingView,
            object : BannerAdCallbacks {
                override fun onAdClicked() {
                    super.onAdClicked()
                }

                override fun onAdFailedToLoad() {
                    super.onAdFailedToLoad()
                }

                override fun onAdValidate() {
                    super.onAdValidate()
                }

                override fun onAdImpression() {
                    super.onAdImpression()
                }

                override fun onAdLoaded(view: MCAdView?) {
                    super.onAdLoaded(view)
                }

                override fun onAdOpened() {
                    super.onAdOpened()
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                }

                override fun onAdFailed(message: String?) {
                    super.onAdFailed(message)
                }

            })
    }

}
