/*
 * Decides whether a previously loaded native ad can be shown in a host layout, binds it into the
 * caller's views when it can, and tints those views from remote or default colors. readyToPopulate
 * applies the colors first. It then reads the web view gate on Main and the network, purchase and
 * cached-ad state on IO. Finally it returns to Main to populate the ad and pick which caller
 * callback to fire. populateOldAd passes the bound views to TalraRoNativeAds.showOld and hides the
 * shimmer only when a view comes back. Host layouts are held weakly, so any of them may be null by
 * the time the coroutine runs.
 */
package com.talraro.sdk.talraro.native_ad

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.card.MaterialCardView
import com.talraro.sdk.talraro.TalraRoAds
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.nativead.TalraRoNativeAds
import com.talraro.sdk.talraro.utils.TalraRoAdGate
import com.talraro.sdk.talraro.utils.TalraRoConnectivityStatus

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PopulateNativeOldAd(
    private val context: Context,
    nativeView: ViewGroup,
    frameLayout: ViewGroup?,
    shimmerLayout: ViewGroup?,
    private val remoteConfig: Boolean,
    private val coroutineScope: CoroutineScope,
    private val nativeColors: NativeColors? = null,
    private val nativeAdType: NativeAdType = NativeAdType.DEFAULT_AD
) {
    /**
     * Weak references let the host layouts be collected while the coroutine is pending; each later
     * get() may then return null, and the model or container passed on is simply null.
     */
    val mNativeView: WeakReference<ViewGroup?> = WeakReference(nativeView)
    val mContainer: WeakReference<ViewGroup?> = WeakReference(frameLayout)
    val mShimmer: WeakReference<ViewGroup?> = WeakReference(shimmerLayout)

    fun readyToPopulate(
        adIcon: ImageView?,
        adHeadline: TextView?,
        adBody: TextView?,
        callToAction: Button?,
        mediaView: View?,
        adSponsor: TextView? = null,
        ratingBar: RatingBar? = null,
        adNotAvailable: (() -> Unit)? = null,
        adValidate: (() -> Unit)? = null,
        adImpression: (() -> Unit)? = null
    ) {
        // Runs on the calling thread before any availability check, so the views are tinted even
        // when no ad ends up shown.
        applyNativeColors(adHeadline, adBody, callToAction)
        coroutineScope.launch(Dispatchers.Main) {
            // Read on Main before switching to IO; the other three flags are read on the IO
            // dispatcher.
            val isWebViewEnabled = TalraRoAdGate.isWebViewEnabled()
            withContext(Dispatchers.IO) {
                val isNetworkAvailable = TalraRoConnectivityStatus.isConnected()
                val isAdRemoved = TalraRoAds.isPurchase()

                val oldAdAvailable = TalraRoNativeAds.hasOldAd(nativeAdType)
                // Used only inside log messages; it never affects which branch runs.
                val reason = oldNativeValidationReason(
                    isNetworkAvailable,
                    isAdRemoved,
                    isWebViewEnabled,
                    oldAdAvailable
                )
                val nativeAdModel = NativeAdModel(
                    mNativeView.get(),
                    adIcon,
                    adHeadline,
                    adBody,
                    callToAction,
                    mediaView,
                    adSponsor,
                    ratingBar
                )

                // Showing requires all four flags. For example, with the network up but
                // remoteConfig false, control goes to the else branch and only adValidate fires.
                if (isWebViewEnabled && isNetworkAvailable && remoteConfig && !isAdRemoved) {
                    withContext(Dispatchers.Main) {
                        if (!oldAdAvailable) {
                            logDebug("Old Ad is not available reason=$reason")
                            adNotAvailable?.invoke()
                        } else {
                            logDebug("Old Ad is available reason=$reason")
                            populateOldAd(nativeAdModel)
                            adImpression?.invoke()
                        }
                    }
                } else {
                    logDebug("Old Ad validator is called reason=$reason")
                    withContext(Dispatchers.Main) {
                        // When offline, a cached old ad is still populated. adValidate fires
                        // whether or not the ad exists, and adImpression is never called on this
                        // path.
                        if (!isNetworkAvailable) {
                            if (!oldAdAvailable) {
                                logDebug("Old Ad is not available but no internet reason=$reason")
                                adValidate?.invoke()
                            } else {
                                logDebug("Old Ad is available but no internet reason=$reason")
                                populateOldAd(nativeAdModel)
                                adValidate?.invoke()
                            }
                        } else {
                            // Network is up but the web view gate, remote config or purchase
                            // blocked the ad, so nothing is populated.
                            logDebug("Old Ad validate callback reason=$reason")
                            adValidate?.invoke()
                        }
                    }
                }

            }

        }
    }

    private fun populateOldAd(nativeAdModel: NativeAdModel) {
        val adView = TalraRoNativeAds.showOld(
            mContainer.get(),
            nativeAdModel,
            nativeAdType
        )
        // A null result leaves the shimmer visible, so the placeholder stays until something else
        // hides it.
        if (adView != null) {
            mShimmer.get()?.visibility = View.GONE
        }
    }

    private fun applyNativeColors(
        adHeadline: TextView?,
        adBody: TextView?,
        adCTA: Button?
    ) {
        // Without nativeColors the views keep their layout colors.
        val colors = nativeColors ?: return

        // Any exception, such as an unknown color resource, stops the remaining steps and is
        // discarded, so colors may be only partly applied.
        runCatching {
            val borderColor = parseRemoteColor(
                remoteColor = colors.remoteBorderColor,
                defaultColor = ContextCompat.getColor(context, colors.defaultBorderColor)
            )
            val backgroundColor = parseRemoteColor(
                remoteColor = colors.remoteBackgroundColor,
                defaultColor = ContextCompat.getColor(context, colors.defaultBackgroundColor)
            )
            val ctaColor = parseRemoteColor(
                remoteColor = colors.remoteCTAColor,
                defaultColor = ContextCompat.getColor(context, colors.defaultCTAColor)
            )
            val headlineColor = parseRemoteColor(
                remoteColor = colors.remoteHeadlineColor,
                defaultColor = ContextCompat.getColor(context, colors.defaultHeadlineColor)
            )
            val bodyColor = parseRemoteColor(
                remoteColor = colors.remoteBodyColor,
                defaultColor = ContextCompat.getColor(context, colors.defaultBodyColor)
            )

            adHeadline?.setTextColor(headlineColor)
            adBody?.setTextColor(bodyColor)
            adCTA?.backgroundTintList = ColorStateList.valueOf(ctaColor)

            val container = mContainer.get()
            // Only a MaterialCardView receives the border color; other containers get just the
            // background.
            if (container is MaterialCardView) {
                container.setStrokeColor(borderColor)
                container.setCardBackgroundColor(backgroundColor)
            } else {
                container?.setBackgroundColor(backgroundColor)
            }
        }
    }

    /**
     * Blank input returns the default without parsing. For example, "#FF0000" is parsed, while
     * "#12" makes parseColor throw and falls back to defaultColor.
     */
    private fun parseRemoteColor(remoteColor: String, defaultColor: Int): Int {
        return runCatching {
            if (remoteColor.isBlank()) {
                defaultColor
            } else {
                Color.parseColor(remoteColor)
            }
        }.getOrDefault(defaultColor)
    }

    private fun oldNativeValidationReason(
        isNetworkAvailable: Boolean,
        isAdRemoved: Boolean,
        isWebViewEnabled: Boolean,
        oldAdAvailable: Boolean
    ): String {
        // Joins every flag plus the ad type name into one line for the debug log.
        return "network available:$isNetworkAvailable remote enabled:$remoteConfig " +
                "purchased:$isAdRemoved web view enabled:$isWebViewEnabled " +
                "old ad available:$oldAdAvailable adType:${nativeAdType.name}"
    }

    private fun logDebug(message: String) {
        // Each message is written in its own IO coroutine, so logging never blocks Main, and
        // messages from separate calls may be written out of order.
        coroutineScope.launch(Dispatchers.IO) {
            Logger.log(Level.DEBUG, Category.NativeAd, message)
        }
    }
}
