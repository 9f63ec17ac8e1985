/*
 * Holds the optional views of a caller's native layout. LoadNativeAd passes it unchanged to
 * TalraRoNativeAds show and load, and may pass null.
 */
package com.talraro.sdk.talraro.native_ad

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

data class NativeAdModel(
    val nativeAdView: ViewGroup?,
    val adIcon: ImageView?,
    val adHeadline: TextView?,
    val adBody: TextView?,
    val callToAction: Button?,
    val mediaView: View?,
    val adSponsor: TextView?,
    val ratingBar: RatingBar?
)
