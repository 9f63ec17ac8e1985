/*
 * Wraps native ad loading in a chainable builder that holds a weak application reference, a caller
 * name, a validation screen name and an AdChoices placement, all set before a load call. The first
 * loadNativeAd overload checks for the main thread, tints views from NativeColors, then hands
 * views and callbacks to CustomNativeAd. The second shows a placeholder and forwards to
 * LoadNativeAd through a listener that hides it again. Remote color strings win when they parse,
 * color resources otherwise.
 */
package com.talraro.sdk.talraro.native_ad

import android.app.Activity
import android.app.Application
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.talraro.sdk.talraro.callbacks.NativeListener
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.nativead.TalraRoNativeAds
import com.talraro.sdk.talraro.utils.TalraRoAdGate
import com.mcsdk.core.api.MCAdInfo
import com.mcsdk.core.api.MCNativeAdView

import java.lang.ref.WeakReference

/** Native Ad Utils*/
class NativeAdUtils {
    /**
     * Held weakly, so get() may return null later; the second loadNativeAd and applyNativeColors
     * stop on null, while the first overload wraps whatever get() returns, null included, in a new
     * reference for CustomNativeAd.
     */
    private var application: WeakReference<Application?> = WeakReference(null)
    /**
     * Fixed at construction and read only in the off-main-thread error log; the caller and
     * validation names start from the same value but their setters can replace them.
     */
    private val screenName: String?
    private var adValidateScreenName: String? = null
    private var adCallerName: String? = null

    /**
     * The annotation limits this to the AdChoicesPlacement constants; it stays top-right unless
     * setAdChoicePlacement runs before loading.
     */
    @NativeAdOptions.AdChoicesPlacement
    private var adChoicePlacement = NativeAdOptions.ADCHOICES_TOP_RIGHT

    constructor(activity: Application, screenName: String) {
        application = WeakReference(activity)
        this.screenName = screenName
        this.adValidateScreenName = screenName
        this.adCallerName = screenName
        TalraRoAdGate.registerNetworkObserver(activity)
    }
    /**
     * With a null activity the application reference holds null and no network observer is
     * registered, so a later load through the second overload reports Application missing.
     */
    constructor(activity: Activity?, screenName: String?) {
        application = WeakReference(activity?.application)
        this.screenName = screenName
        this.adValidateScreenName = screenName
        this.adCallerName = screenName
        activity?.applicationContext?.let { applicationContext ->
            TalraRoAdGate.registerNetworkObserver(applicationContext)
        }
    }

    fun setAdCallerName(name: String): NativeAdUtils {
        this.adCallerName = name
        return this
    }

    /**
     * Called for its log line; the warning branch is reachable only when the nullable constructor
     * got a null name, and the placeholder string is returned then.
     */
    private fun getAdCallerName(): String {
        if (this.adCallerName == null) {
            Logger.log(Level.WARN,Category.NativeAd,"Ad caller Name not set")
        } else {
            Logger.log(Level.INFO,Category.NativeAd,"Ad Caller Name $adCallerName")
        }
        return this.adCallerName ?: "NO_CALLER_NAME_DEFINED"
    }

    fun setAdValidationScreenName(name: String): NativeAdUtils {
        this.adValidateScreenName = name
        return this
    }

    /**
     * The returned value becomes CustomNativeAd's screenName, with a placeholder when the name is
     * null.
     */
    private fun getAdValidationScreenName(): String {
        if (this.adValidateScreenName == null) {
            Logger.log(Level.WARN,Category.NativeAd,"Ad validation screen Name not set")
        } else {
            Logger.log(Level.INFO,Category.NativeAd,"Ad validation screen Name $adValidateScreenName")
        }
        return this.adValidateScreenName ?: "NO_SCREEN_NAME_PROVIDED"
    }

    fun setAdChoicePlacement(@NativeAdOptions.AdChoicesPlacement placement: Int): NativeAdUtils {
        this.adChoicePlacement = placement
        return this
    }

    @NativeAdOptions.AdChoicesPlacement
    private fun getAdChoicePlacement(): Int {
        return this.adChoicePlacement
    }

    /**
     * Name and placement are read at call time, so setters called after this returns do not affect
     * the ad already handed to CustomNativeAd.
     */
    fun loadNativeAd(
        adsKey: String,
        remoteConfig: Boolean,
        adContainer: ViewGroup?,
        nativeAdView: ViewGroup?,
        adIcon: ImageView?,
        adHeadline: TextView?,
        adBody: TextView?,
        callToAction: Button?,
        mediaView: MediaView?,
        adSponsor: TextView? = null,
        ratingBar: RatingBar? = null,
        nativeColors: NativeColors? = null,
        adLoaded: () -> Unit,
        adFailed: () -> Unit,
        adValidate: (() -> Unit)? = null,
        adClicked: (() -> Unit)? = null,
        adImpression: (() -> Unit)? = null,
        onPaidEventListener: ((MCAdInfo?) -> Unit)? = null,
        nativeAdType: NativeAdType = NativeAdType.DEFAULT_AD,
    ): NativeAdUtils {
        // Returns without invoking adLoaded or adFailed, so a caller waiting on either callback
        // from a background thread gets neither, only the error log.
        if (isMainThread().not()) {
            Logger.log(Level.ERROR,Category.NativeAd,
                "Native ad can't be loaded or shown on a non-main thread. Please call on the main thread. caller:${this.screenName}")
            return this
        }
        getAdCallerName()


        // Colors are applied before the load starts, so the container and text views stay tinted
        // even if the ad later fails.
        applyNativeColors(
            nativeColors = nativeColors,
            adContainer = adContainer,
            adHeadline = adHeadline,
            adBody = adBody,
            callToAction = callToAction,
        )


        // A new CustomNativeAd is built on each call; the container and ad view go in as weak
        // references, the content views through populateNativeAdMedia.
        CustomNativeAd(
            screenName = getAdValidationScreenName(),
            activity = WeakReference<Application>(application.get()),
            nativeAdId = adsKey,
            remoteConfig = remoteConfig,
            frameLayout = WeakReference<ViewGroup>(adContainer),
            adView = WeakReference<ViewGroup>(nativeAdView),
            adChoicePlacement = getAdChoicePlacement(),
        ).populateNativeAdMedia(
            adIcon = adIcon,
            adHeadline = adHeadline,
            adBody = adBody,
            callToAction = callToAction,
            mediaView = mediaView,
            adSponsor = adSponsor,
            ratingBar = ratingBar,
            adType = nativeAdType,
            adLoaded = adLoaded,
            adFailed = adFailed,
            adValidate = adValidate,
            adClicked = adClicked,
            adImpression = adImpression,
            onPaidEventListener = onPaidEventListener,
        )
        return this
    }

    /**
     * This overload does not check the thread; a null adsKey becomes an empty string and a null
     * type becomes DEFAULT_AD.
     */
    fun loadNativeAd(
        adsKey: String?,
        remoteConfig: Boolean,
        adView: ViewGroup?,
        shimmerOrAdsSpace: View?,
        nativeAdType: NativeAdType?,
        listener: NativeListener?,
    ): NativeAdUtils {
        // Shown before the application check so every outcome below, the early failure included,
        // hides it again.
        shimmerOrAdsSpace?.visibility = View.VISIBLE

        val app = application.get()
        if (app == null) {
            shimmerOrAdsSpace?.visibility = View.GONE
            listener?.nativeAdFailed("Application missing")
            return this
        }

        LoadNativeAd(
            application = WeakReference(app),
            nativeAdId = adsKey.orEmpty(),
            remoteConfig = remoteConfig,
            frameLayout = WeakReference<ViewGroup>(adView),
            adType = nativeAdType ?: NativeAdType.DEFAULT_AD,
        ).loadNativeAd(
            object : NativeListener {
                override fun nativeAdLoaded(nativeAdView: MCNativeAdView?) {
                    shimmerOrAdsSpace?.visibility = View.GONE
                    listener?.nativeAdLoaded(nativeAdView)
                }

                override fun nativeAdFailed(message: String?) {
                    shimmerOrAdsSpace?.visibility = View.GONE
                    listener?.nativeAdFailed(message)
                }

                override fun nativeAdValidate(validateMessage: String) {
                    shimmerOrAdsSpace?.visibility = View.GONE
                    listener?.nativeAdValidate(validateMessage)
                }

                // Click and impression only forward; the loaded, failed and validate callbacks
                // handle visibility.
                override fun nativeAdClicked() {
                    listener?.nativeAdClicked()
                }

                override fun nativeAdImpression() {
                    listener?.nativeAdImpression()
                }
            },
        )
        return this
    }

    /**
     *  Destroys the given native ad view.
     *  @param adView The ViewGroup container holding the native ad view to be destroyed
     */
    fun destroyNativeAd(adView: ViewGroup?) {
        TalraRoNativeAds.destroy(adView)
    }

    private fun isMainThread(): Boolean {
        return Looper.myLooper() == Looper.getMainLooper()
    }

    private fun applyNativeColors(
        nativeColors: NativeColors?,
        adContainer: ViewGroup?,
        adHeadline: TextView?,
        adBody: TextView?,
        callToAction: Button?,
    ) {
        // Does nothing when the application is gone or no NativeColors were given, leaving the
        // views' current colors.
        val context = application.get() ?: return
        val colors = nativeColors ?: return
        // All four colors are resolved before any setter runs, so a lookup failure such as
        // Resources.NotFoundException from getColor leaves every view untinted.
        try {
            val backgroundColor = parseRemoteColor(
                remoteColor = colors.remoteBackgroundColor,
                fallbackColor = ContextCompat.getColor(context, colors.defaultBackgroundColor),
            )
            val ctaColor = parseRemoteColor(
                remoteColor = colors.remoteCTAColor,
                fallbackColor = ContextCompat.getColor(context, colors.defaultCTAColor),
            )
            val headlineColor = parseRemoteColor(
                remoteColor = colors.remoteHeadlineColor,
                fallbackColor = ContextCompat.getColor(context, colors.defaultHeadlineColor),
            )
            val bodyColor = parseRemoteColor(
                remoteColor = colors.remoteBodyColor,
                fallbackColor = ContextCompat.getColor(context, colors.defaultBodyColor),
            )

            adHeadline?.setTextColor(headlineColor)
            adBody?.setTextColor(bodyColor)
            callToAction?.backgroundTintList = ColorStateList.valueOf(ctaColor)
            adContainer?.setBackgroundColor(backgroundColor)
        } catch (_: Throwable) {
            // Ignore color application failures.
        }
    }

    /**
     * Blank strings, including the empty NativeColors defaults, pick the fallback; "#FF0000"
     * parses to opaque red 0xFFFF0000, while "FF0000" without the hash throws
     * IllegalArgumentException and also yields the fallback.
     */
    private fun parseRemoteColor(remoteColor: String, fallbackColor: Int): Int {
        return try {
            if (remoteColor.isBlank()) {
                fallbackColor
            } else {
                Color.parseColor(remoteColor)
            }
        } catch (_: Throwable) {
            fallbackColor
        }
    }

}
