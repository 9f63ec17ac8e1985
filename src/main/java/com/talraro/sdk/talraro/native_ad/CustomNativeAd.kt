/*
 * Loads a native ad into caller-supplied views and reports the outcome through optional lambdas.
 * populateNativeAdMedia packs the views into a NativeAdModel, hands it with the stored weak
 * references, ad id and remoteConfig flag to a new LoadNativeAd, and adapts that loader's
 * NativeListener callbacks to the lambdas. The paid-event lambda goes to the loader directly.
 */
package com.talraro.sdk.talraro.native_ad

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.talraro.sdk.talraro.callbacks.NativeListener
import com.mcsdk.core.api.MCAdInfo
import com.mcsdk.core.api.MCNativeAdView
import java.lang.ref.WeakReference

class CustomNativeAd(
    screenName:String,
    validationAdType: String = "NATIVE_AD",
    val activity: WeakReference<Application>,
    private val adView: WeakReference<ViewGroup>,
    val nativeAdId: String,
    val remoteConfig: Boolean,
    val frameLayout: WeakReference<ViewGroup>,
    private val adChoicePlacement: Int = 0
) {

    fun populateNativeAdMedia(
        adIcon: ImageView?,
        adHeadline: TextView?,
        adBody: TextView?,
        callToAction: Button?,
        mediaView: View?,
        adSponsor: TextView? = null,
        ratingBar: RatingBar? = null,
        adType: NativeAdType,
        adLoaded: (() -> Unit)? = null,
        adFailed: (() -> Unit)? = null,
        adValidate: (() -> Unit)? = null,
        adClicked: (() -> Unit)? = null,
        adImpression: (() -> Unit)? = null,
        onPaidEventListener: ((MCAdInfo?) -> Unit)? = null
    ) {
        // adView is dereferenced here, so the model holds null if the weak reference was already
        // cleared.
        val nativeAdModel =
            NativeAdModel(
                nativeAdView = adView.get(),
                adIcon = adIcon,
                adHeadline = adHeadline,
                adBody = adBody,
                callToAction = callToAction,
                mediaView = mediaView,
                adSponsor = adSponsor,
                ratingBar = ratingBar
            )

        // A new loader is built on every call and not kept, so repeated calls start separate
        // loads.
        val nativeAd = LoadNativeAd(
                activity,
                nativeAdId, remoteConfig, frameLayout, adType, nativeAdModel, onPaidEventListener
            )
            nativeAd.loadNativeAd(object : NativeListener {
                // The loaded view is not passed on, and adLoaded takes no arguments.
                override fun nativeAdLoaded(nativeAdView: MCNativeAdView?) {
                     adLoaded?.invoke()
                }
                // Failure and validation messages are likewise dropped before the lambdas run.
                override fun nativeAdFailed(message: String?) {
                     adFailed?.invoke()
                }

                override fun nativeAdValidate(message: String) {
                     adValidate?.invoke()
                }

                override fun nativeAdClicked() {
                     adClicked?.invoke()
                }

                override fun nativeAdImpression() {
                     adImpression?.invoke()
                }

            })
    }

}
