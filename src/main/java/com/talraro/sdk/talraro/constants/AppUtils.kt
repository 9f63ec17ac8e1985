/*
 * Holds process-wide ad state for the SDK: cached open-app, interstitial, native and banner ad
 * objects, weak references to banner containers and shimmer placeholders, callback slots and
 * status flags. Several flags keep no value here; they read and write InterstitialState or ask
 * TalraRoNativeAds, TalraRoInterstitialAds and TalraRoRewardedAds for loading status. The rest
 * builds log event strings for ad requests, failures and response times, and offers display-size,
 * network, install and time helpers. All fields are plain mutable members of one object, so every
 * caller shares the same values.
 */
package com.talraro.sdk.talraro.constants

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.talraro.sdk.talraro.TalraRoAds
import com.talraro.sdk.talraro.interstitial.TalraRoInterstitialAds
import com.talraro.sdk.talraro.intertesialAds.InterstitialAdType
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.models.TalraRoError
import com.talraro.sdk.talraro.native_ad.NativeAdType
import com.talraro.sdk.talraro.nativead.TalraRoNativeAds
import com.talraro.sdk.talraro.open_app_ad.isOpenAdDialogShowing
import com.talraro.sdk.talraro.rewarded.TalraRoRewardedAds
import com.talraro.sdk.talraro.utils.TalraRoConnectivityStatus
import com.talraro.sdk.talraro.utils.InterstitialState
import com.talraro.sdk.talraro.utils.tryCatch
import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.TimeUnit

object AppUtils {
    /**
     * Stores nothing itself; get and set pass straight through to InterstitialState, so any other
     * code using InterstitialState sees the same value.
     */
    var isShowingAnyDialog: Boolean
        get() {
            return InterstitialState.isShowingAnyDialog()
        }
        set(value) {
            InterstitialState.setShowingAnyDialog(value)
        }

    var isOpenAppAdLoading: Boolean = false
    var isOpenNative = false
    var isShowingRewardedAd = false
    var appOpenAd: AppOpenAd? = null
    var mInterstitialAd: InterstitialAd? = null
    var mInterstitialAdNewInstance: InterstitialAd? = null
    var mInterstitialExitAd: InterstitialAd? = null

    // Native
    var defaultNativeAd: NativeAd? = null
    var preCacheNativeAd: NativeAd? = null
    var exitNativeAd: NativeAd? = null
    var keepsOldAd: NativeAd? = null

    var collapseAbleAdView: AdView? = null
    var adViewAdaptive: AdView? = null
    var inlineAdaptiveAdView: AdView? = null
    var mediumRectangleAd: AdView? = null
    var LargeBannerAd: AdView? = null

    /**
     * Shimmer and container views are held weakly so this singleton does not keep a screen's view
     * hierarchy alive; readers must expect get() to return null once the view is collected.
     */
    internal var adaptiveShimmerLayoutView: WeakReference<View>? = null

    internal var mediumShimmerLayoutView: WeakReference<View>? = null

    internal var collapsibleShimmerLayoutView: WeakReference<View>? = null

    internal var largeShimmerLayoutView: WeakReference<View>? = null

    internal var inlineAdaptiveShimmerLayoutView: WeakReference<View>? = null

    internal var adaptiveframeLayoutView: WeakReference<ViewGroup>? = null

    internal var mediumframeLayoutView: WeakReference<ViewGroup>? = null

    internal var collapsibleframeLayoutView: WeakReference<ViewGroup>? = null

    internal var largeframeLayoutView: WeakReference<ViewGroup>? = null

    internal var inlineAdaptiveFrameLayoutView: WeakReference<ViewGroup>? = null

    /**
     * Callback slots stay null until other SDK code assigns them; invokers should use a safe call.
     */
    var networkObserver: ((Boolean) -> Unit)? = null
    var unregisterLifecycle: (() -> Unit)? = null
    var appLocaleChangedNotifyOpenAd: (() -> Unit)? = null
    var loadOpenAppAd: (() -> Unit)? = null
    var openAdShowCallback: (() -> Unit)? = null
    var openAdDismissCallback: (() -> Unit)? = null

    private var openAdWillShow = false

    @JvmStatic
    fun setOpenAdWillShow(value: Boolean){
        openAdWillShow = value
    }

    @JvmStatic
    fun willOpenAdShow() = openAdWillShow

    /**
     * Starts as true, so getFetchInterval returns the one-minute debug interval until
     * setDebug(false) is called.
     */
    private var debugMode = true

    @JvmStatic
    fun setDebug(value: Boolean) {
        debugMode = value
    }

    @JvmStatic
    fun isDebug() = debugMode

    @JvmStatic
    internal fun logAdRequestingEvent(id: String, adType: String) {
        // Example: id ending in "7890" with adType "banner" logs "ad_banner_7890_requesting";
        // takeLast(4) gives the whole id when it is shorter than four characters.
        val event = "ad_${adType}_${id.takeLast(4)}_requesting"
        Logger.log(Category.General, Level.DEBUG, event)
    }

    /**
     * Both overloads produce the same format, e.g. "ad_native_7890_error_code_3" for error code 3.
     */
    @JvmStatic
    fun getAdFailError(adId: String, adError: TalraRoError, adType: String): String =
        "ad_${adType}_${adId.takeLast(4)}_error_code_${adError.code}"

    @JvmStatic
    fun getAdFailError(adId: String, adError: AdError, adType: String): String =
        "ad_${adType}_${adId.takeLast(4)}_error_code_${adError.code}"

    @JvmStatic
    fun getAdResponseTime(
        loadReqMillis: Long, adIdLast4: String, status: String, adType: String
    ): String {
        // Example: a request made 12,500 ms ago with last4 "7890", status "loaded" and type
        // "inter" gives "ad_inter_7890_loaded_time_012_secs".
        val timeDifferenceMillis = System.currentTimeMillis() - loadReqMillis
        val timeSpent = diffInSeconds(timeDifferenceMillis)
        return "ad_${adType}_${adIdLast4}_${status}_time${timeSpent}"
    }

    val isDefaultNativeLoading: Boolean
        get() {
            return TalraRoNativeAds.isLoading(NativeAdType.DEFAULT_AD)
        }

    val isPreCacheNativeLoading: Boolean
        get() {
            return TalraRoNativeAds.isLoading(NativeAdType.PRE_CACHE_AD)
        }

    val isExitNativeLoading: Boolean
        get() {
            return TalraRoNativeAds.isLoading(NativeAdType.EXIT_SCREEN_AD)
        }

    val isAdLoading: Boolean
        get() {
            return TalraRoInterstitialAds.isLoading(InterstitialAdType.DEFAULT_AD)
        }

    val isAdLoadingNewInstance: Boolean
        get() {
            return TalraRoInterstitialAds.isLoading(InterstitialAdType.NEW_INSTANCE_AD)
        }

    val isLoadingExitInterstitialAd: Boolean
        get() {
            return TalraRoInterstitialAds.isLoading(InterstitialAdType.EXIT_AD)
        }

    var isShowingInterAd: Boolean
        get() {
            return InterstitialState.isShowingInterAd()
        }
        set(value) {
            InterstitialState.setShowingInterAd(value)
        }

    @JvmStatic
    fun isAnyAdShowing(): Boolean =
        isShowingInterAd || isShowingRewardedAd || isShowingOpenAppAd || isShowingAnyDialog || isOpenAdDialogShowing

    val rewardIsLoading: Boolean
        get() {
            return TalraRoRewardedAds.isLoading()
        }

    var isShowingOpenAppAd: Boolean
        get() {
            return InterstitialState.isShowingOpenAppAd()
        }
        set(value) {
            InterstitialState.setShowingOpenAppAd(value)
        }

    private fun diffInSeconds(
        timeDifferenceMillis: Long
    ): String {
        // Integer division truncates, so 9,999 ms becomes 9 and "_009_secs", 45,999 ms becomes 45
        // and "_045_secs", and 46,000 ms or more gives "_after_045_secs". A negative difference
        // also falls to the else branch.
        val calculatedSeconds: Long = timeDifferenceMillis / 1000
        return when (calculatedSeconds) {
            in 0..9 -> {
                "_00${calculatedSeconds}_secs"
            }

            in 10..45 -> {
                "_0${calculatedSeconds}_secs"
            }

            else -> {
                "_after_045_secs"
            }
        }
    }

    @JvmStatic
    fun checkAdIdValidity(screenName: String?, adType: String?, adId: String?) {
        // Only logs; a null, empty or whitespace-only id does not throw or stop the caller.
        if (adId.isNullOrBlank()) {
            Logger.log(
                Category.AdValidation, Level.ERROR,
                "${adType ?: "Ad"} id is Empty in ${screenName ?: "screen"}"
            )
        }
    }

    /**
     * Checks if the network is available for ad loading
     * @param context The context to check network on (Activity or Application context)
     * @return true if network is available, false otherwise
     */
    @JvmStatic
    fun isNetworkAvailable(context: Context?): Boolean {
        if (context == null) return false

        // The cached connectivity status is checked first; only when it reports false is
        // ConnectivityManager queried directly.
        if (TalraRoConnectivityStatus.isConnected()) return true

        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network, or no capabilities for it, counts as offline.
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false

            // Requires a network that offers internet access and has been validated
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (e: Exception) {
            // In case of any error, assume no network
            false
        }
    }

    @JvmStatic
    fun adSize(context: Activity, view: ViewGroup): Int {
        // Use the view width, falling back to the screen width, for the ad width.
        val display = context.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        // A view that has not been laid out yet reports width 0, so the screen width is used
        // instead. Example: screen 1080 px at density 2.75 gives 392 dp.
        var adWidthPixels = view.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        return (adWidthPixels / density).toInt()
    }

    @JvmStatic
    fun getInlineAdaptiveAdSizeForLandscape(activity: Activity): Int {
        val outMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(outMetrics)
        // Uses the full screen width in dp, whatever the container's size.
        return (outMetrics.widthPixels / outMetrics.density).toInt()
    }

    @JvmStatic
    fun getInlineAdaptiveAdSize(
        activity: Activity,
        frameLayout: ViewGroup,
        maxHeight: Int
    ): Pair<Int, Int> {
        // Width comes from adSize in dp; the height is passed through unchanged.
        return adSize(activity, frameLayout) to maxHeight
    }

    @JvmStatic
    fun getHeightAndWidth(view: ViewGroup): Pair<Int, Int> {
        // Returns (height, width) in that order, built from the values read at call time, so
        // before layout both may be 0.
        var viewHeight = view.height
        var viewWidth = view.width
        val viewTreeObserver = view.viewTreeObserver
        if (viewTreeObserver.isAlive) viewTreeObserver.addOnGlobalLayoutListener(object :
            OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewHeight = view.height
                viewWidth = view.width
                // The listener removes itself once a nonzero height has been observed.
                if (viewHeight != 0) view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        return viewHeight to viewWidth
    }

    @JvmStatic
    fun getFetchInterval(hours: Long): Long =
        if (isDebug()) 60 // one minute for debug
        else TimeUnit.HOURS.toSeconds(hours)


    @JvmStatic
    fun pxToDp(px: Float, context: Context): Float {
        // densityDpi divided by 160 is the scale factor; at 480 dpi that is 3, so 300 px becomes
        // 100 dp.
        return px / (context.resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }

    @JvmStatic
    fun printDifference(startDate: Date, endDate: Date): Long {
        // The chained modulo steps strip whole days, hours and minutes, leaving only the seconds
        // within the last minute. Example: 1 h 2 min 5 s = 3,725,000 ms, then 125,000 after the
        // hour step, then 5,000, which returns 5. A negative difference yields zero or a negative
        // result.
        var different = endDate.time - startDate.time

        val secondsInMilli: Long = 1000
        val minutesInMilli = secondsInMilli * 60
        val hoursInMilli = minutesInMilli * 60
        val daysInMilli = hoursInMilli * 24


        different %= daysInMilli

        different %= hoursInMilli

        different %= minutesInMilli

        return different / secondsInMilli
    }

    @JvmStatic
    fun isAppInstalled(context: Context, packageName: String): Boolean {
        // getPackageInfo throws for a package that is not installed; when tryCatch yields null
        // instead of true, the elvis returns false.
        return tryCatch {
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } ?: false
    }

    @JvmStatic
    fun isPremiumUser(): Boolean {
        // Delegates to TalraRoAds.isPurchase().
        return TalraRoAds.isPurchase()
    }
}
