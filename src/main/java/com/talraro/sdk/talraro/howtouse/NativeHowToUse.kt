/*
 * Loads a native ad of type DEFAULT_AD into the given container. An optional view can be shown
 * while loading, and a listener receives the results.
 */
package com.talraro.sdk.talraro.howtouse

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.talraro.sdk.talraro.callbacks.NativeListener
import com.talraro.sdk.talraro.native_ad.NativeAdType
import com.talraro.sdk.talraro.native_ad.NativeAdUtils
import com.mcsdk.core.api.MCNativeAdView

object NativeHowToUse {


    fun load(activity: Activity, placementId: String, container: ViewGroup, loadingView: View?) {

        val nativeAdUtils = NativeAdUtils(activity, "ExampleScreen")

        nativeAdUtils.loadNativeAd(placementId, true, container, loadingView, NativeAdType.DEFAULT_AD,
            object : NativeListener {
                override fun nativeAdLoaded(nativeAdView: MCNativeAdView?) {
                    super.nativeAdLoaded(nativeAdView)
                }

                override fun nativeAdFailed() {
                    super.nativeAdFailed()
                }

                override fun nativeAdFailed(message: String?) {
                    super.nativeAdFailed(message)
                }

                override fun nativeAdValidate(message: String) {
                    super.nativeAdValidate(message)
                }

                override fun nativeAdClicked() {
                    super.nativeAdClicked()
                }

                override fun nativeAdImpression() {
                    super.nativeAdImpression()
                }

            })

    }
}
