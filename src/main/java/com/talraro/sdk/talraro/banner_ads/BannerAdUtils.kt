package com.talraro.sdk.talraro.banner_ads

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.view.isVisible
import com.talraro.sdk.talraro.TalraRoAds
import com.talraro.sdk.talraro.banner.TalraRoBannerAds
import com.talraro.sdk.talraro.callbacks.BannerAdCallbacks
import com.talraro.sdk.talraro.callbacks.TalraRoBannerCallback
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.models.TalraRoError
import com.talraro.sdk.talraro.utils.TalraRoAdGate
import com.talraro.sdk.talraro.utils.TalraRoConnectivityStatus
import com.mcsdk.banner.api.MCAdView
import com.mcsdk.core.api.MCAdInfo
import java.lang.ref.WeakReference
import java.util.Locale

class BannerAdUtils(activity: Activity?,screenName: String?) {
    /**
     * Held weakly so this object does not keep the activity alive. Once the reference is cleared,
     * loads end with the "Activity or banner container is null" failure.
     */
    private val mActivity = WeakReference(activity)
  private val screenName = screenName
    private var shimmerShow = false
    private var shimmerTheme: String = "light"
    private var preCache = false
    private var viewHeight = 0
    private var viewWidth = 0
    private var removeLayoutListener: (() -> Unit)? = null
    private var onPaidEventListener: ((MCAdInfo?) -> Unit)? = null

    fun setPreCache(preCache: Boolean): BannerAdUtils {
        this.preCache = preCache
        return this
    }


    /**
     * A null theme falls back to "light". In this class the theme is only written to the log.
     */
    fun setShimmerShow(show: Boolean, shimmerTheme: String? = "light"): BannerAdUtils {
        this.shimmerShow = show
        this.shimmerTheme = shimmerTheme ?: "light"
        return this
    }


    /**
     * Preload and show adaptive Banner. It loads adaptive Banner ad and returns {@link MCAdView} via callback onAdLoaded.
     *
     * @param adsKey   Your Banner ad key
     * @param adsView View to show shimmer/Banner ad
     * @param shimmerOrAdsSpace  shimmer view/layout or any view that shows loading state
     * @param onAdLoaded returns loaded Banner ad view
     * @param onAdFailedToLoads returns loading error while loading banner ad
     * @param onAdValidate Size Validation callback, invoked before making the network call.
     * @param onAdClicked Banner ad clicked callback
     * @param onAdImpression Banner ad impression callback
     * @param onAdOpened Banner ad opened callback
     * @param onPaidEventListener returns loaded Banner ad Revenue value
     */
    fun loadBanner(
        adsKey: String,
        remoteConfig: Boolean,
        adsView: ViewGroup,
        shimmerOrAdsSpace: View?,
        onAdLoaded: (mcAdView: MCAdView?) -> Unit,
        onAdFailedToLoads: () -> Unit,
        onAdValidate: (() -> Unit)? = null,
        onAdClicked: (() -> Unit)? = null,
        onAdImpression: (() -> Unit)? = null,
        onAdOpened: (() -> Unit)? = null,
        onPaidEventListener: ((MCAdInfo?) -> Unit)? = null,
    ): BannerAdUtils =
        loadBanner(
            adsKey, remoteConfig, adsView, shimmerOrAdsSpace,
            object : BannerAdCallbacks {
                // Adapts the lambdas to BannerAdCallbacks. Optional lambdas that are null become
                // no-ops.
                override fun onAdClicked() { onAdClicked?.invoke() }
                override fun onAdFailedToLoad() { onAdFailedToLoads.invoke() }
                override fun onAdValidate() { onAdValidate?.invoke() }
                override fun onAdImpression() { onAdImpression?.invoke() }
                override fun onAdLoaded(mcAdView: MCAdView?) = onAdLoaded.invoke(mcAdView)
                override fun onAdOpened() { onAdOpened?.invoke() }
            },
            onPaidEventListener
        )

    /**
     * Callback version of [loadBanner]. See that method for full Java/Compose documentation.
     *
     * @param callbacks Lifecycle callbacks for this request.
     */
    fun loadBanner(
        adsKey: String?,
        remoteConfig: Boolean,
        adsView: ViewGroup?,
        shimmerOrAdsSpace: View?,
        callbacks: BannerAdCallbacks?,
        onPaidEventListener: ((MCAdInfo?) -> Unit)? = null,
    ): BannerAdUtils = loadInternal(
        adsKey = adsKey,
        remoteConfig = remoteConfig,
        adsView = adsView,
        shimmerOrAdsSpace = shimmerOrAdsSpace,
        adType = AdTypes.BANNER,
        callbacks = callbacks,
        onPaidEventListener = onPaidEventListener,
    )

    /**
     * Preload and show adaptive Medium Rectangle Banner.
     *
     * @param adsKey              MCAds Medium Rectangle Banner ad key.
     * @param remoteConfig        Whether the remote config allows the ad.
     * @param adsView             Container the ad view is inserted into.
     * @param shimmerOrAdsSpace   Shimmer/loading-state view, hidden when the ad loads.
     * @param onAdLoaded          Called with the loaded ad view.
     * @param onAdFailedToLoads   Called when the load fails.
     * @param onAdValidate        Optional pre-request size validation callback.
     * @param onAdClicked         Optional click callback.
     * @param onAdImpression      Optional impression callback.
     * @param onAdOpened          Optional opened callback.
     * @param onPaidEventListener Optional paid-event callback.
     */
    fun loadRectangleBanner(
        adsKey: String,
        remoteConfig: Boolean,
        adsView: ViewGroup,
        shimmerOrAdsSpace: View?,
        onAdLoaded: (mcAdView: MCAdView?) -> Unit,
        onAdFailedToLoads: () -> Unit,
        onAdValidate: (() -> Unit)? = null,
        onAdClicked: (() -> Unit)? = null,
        onAdImpression: (() -> Unit)? = null,
        onAdOpened: (() -> Unit)? = null,
        onPaidEventListener: ((MCAdInfo?) -> Unit)? = null
    ): BannerAdUtils =
        loadRectangleBanner(
            adsKey, remoteConfig, adsView, shimmerOrAdsSpace,
            object : BannerAdCallbacks {
                // Same adaptation as the banner overload, here for the medium rectangle format.
                override fun onAdClicked() { onAdClicked?.invoke() }
                override fun onAdFailedToLoad() { onAdFailedToLoads.invoke() }
                override fun onAdValidate() { onAdValidate?.invoke() }
                override fun onAdImpression() { onAdImpression?.invoke() }
                override fun onAdLoaded(mcAdView: MCAdView?) = onAdLoaded.invoke(mcAdView)
                override fun onAdOpened() { onAdOpened?.invoke() }
            },
            onPaidEventListener
        )

    /**
     * Callback version of [loadRectangleBanner]. See that method for full Java/Compose documentation.
     *
     * @param callbacks Lifecycle callbacks for this request.
     */
    fun loadRectangleBanner(
        adsKey: String?,
        remoteConfig: Boolean,
        adsView: ViewGroup?,
        shimmerOrAdsSpace: View?,
        callbacks: BannerAdCallbacks?,
        onPaidEventListener: ((MCAdInfo?) -> Unit)? = null,
    ): BannerAdUtils = loadInternal(
        adsKey = adsKey,
        remoteConfig = remoteConfig,
        adsView = adsView,
        shimmerOrAdsSpace = shimmerOrAdsSpace,
        adType = AdTypes.MEDIUM_RECTANGLE,
        callbacks = callbacks,
        onPaidEventListener = onPaidEventListener,
    )


    /**
     * Preload and show adaptive Collapsable Banner with style(Top or bottom).
     *
     * @param adsKey              MCAds Collapsable Banner ad key.
     * @param remoteConfig        Whether the remote config allows the ad.
     * @param adsView             Container the ad view is inserted into.
     * @param shimmerOrAdsSpace   Shimmer/loading-state view, hidden when the ad loads.
     * @param style               Collapse direction: `"bottom"` (anchored bottom, default) or `"top"`.
     * @param onAdLoaded          Called with the loaded ad view.
     * @param onAdFailedToLoads   Called when the load fails.
     * @param onAdValidate        Optional pre-request size validation callback.
     * @param onAdClicked         Optional click callback.
     * @param onAdImpression      Optional impression callback.
     * @param onAdOpened          Optional opened callback.
     * @param onAdClose           Called when the ad collapses/closes.
     * @param onPaidEventListener Optional paid-event callback.
     */
    fun loadCollapsableBanner(
        adsKey: String,
        remoteConfig: Boolean,
        adsView: ViewGroup,
        shimmerOrAdsSpace: View?,
        style: String = "bottom",
        onAdLoaded: (mcAdView: MCAdView?) -> Unit,
        onAdFailedToLoads: () -> Unit,
        onAdValidate: (() -> Unit)? = null,
        onAdClicked: (() -> Unit)? = null,
        onAdImpression: (() -> Unit)? = null,
        onAdOpened: (() -> Unit)? = null,
        onAdClose: (() -> Unit)? = null,
        onPaidEventListener: ((MCAdInfo?) -> Unit)? = null,
    ): BannerAdUtils =
        loadCollapsableBanner(
            adsKey, remoteConfig, adsView, shimmerOrAdsSpace, style,
            object : BannerAdCallbacks {
                // Same adaptation, with onAdClose also mapped to onAdClosed.
                override fun onAdClicked() { onAdClicked?.invoke() }
                override fun onAdFailedToLoad() { onAdFailedToLoads.invoke() }
                override fun onAdValidate() { onAdValidate?.invoke() }
                override fun onAdImpression() { onAdImpression?.invoke() }
                override fun onAdLoaded(mcAdView: MCAdView?) = onAdLoaded.invoke(mcAdView)
                override fun onAdOpened() { onAdOpened?.invoke() }
                override fun onAdClosed() { onAdClose?.invoke() }
            },
            onPaidEventListener
        )

    /**
     * Callback version of [loadCollapsableBanner]. See that method for full Java/Compose documentation.
     *
     * @param callbacks Lifecycle callbacks for this request.
     */
    fun loadCollapsableBanner(
        adsKey: String?,
        remoteConfig: Boolean,
        adsView: ViewGroup?,
        shimmerOrAdsSpace: View?,
        style: String = "bottom",
        callbacks: BannerAdCallbacks?,
        onPaidEventListener: ((MCAdInfo?) -> Unit)? = null,
    ): BannerAdUtils = loadInternal(
        adsKey = adsKey,
        remoteConfig = remoteConfig,
        adsView = adsView,
        shimmerOrAdsSpace = shimmerOrAdsSpace,
        adType = AdTypes.Collapse,
        callbacks = callbacks,
        onPaidEventListener = onPaidEventListener,
        style = style,
    )


    /**
     * Load the large Banner ad(320x100).
     *
     * @param adsKey              MCAds Large Banner ad key.
     * @param remoteConfig        Whether the remote config allows the ad.
     * @param adsView             Container the ad view is inserted into.
     * @param shimmerOrAdsSpace   Shimmer/loading-state view, hidden when the ad loads.
     * @param callbacks           Optional lifecycle callbacks, or `null`.
     * @param onPaidEventListener Optional paid-event callback, or `null`.
     */
    fun loadLargeBanner(
        adsKey: String?,
        remoteConfig: Boolean,
        adsView: ViewGroup?,
        shimmerOrAdsSpace: View?,
        callbacks: BannerAdCallbacks?,
        onPaidEventListener: ((MCAdInfo?) -> Unit)? = null,
    ): BannerAdUtils = loadInternal(
        adsKey = adsKey,
        remoteConfig = remoteConfig,
        adsView = adsView,
        shimmerOrAdsSpace = shimmerOrAdsSpace,
        adType = AdTypes.LARGE_BANNER,
        callbacks = callbacks,
        onPaidEventListener = onPaidEventListener,
    )


    /**
     * Load the Adaptive Banner ad with height.
     * @param adsKey Your MCAds Adaptive Banner Ad Key
     * @param adsView Ad container that will show the Banner ad
     * @param shimmerOrAdsSpace Shimmer effect layout view or any other view which shows on adsView container until ads loaded
     * @param maxHeight Max adaptive banner height
     * @param landscape Identify that the banner is adaptive landscape or not
     * @param onAdLoaded Callback returns adaptive MCAdView after ad loaded
     * @param onAdFailedToLoads Callback returns loading exception
     * @param onAdValidate Size Validation callback, invoked before making the network call.
     * @param onAdClicked Callback notify that ads clicked by user
     * @param onAdImpression Callback notify that ads impressed to the screen
     * @param onAdOpened Callback notify that ads opened in browser
     * @param onAdClose Callback notify that ads open in browser and closed
     * @param onPaidEventListener Callback returns loaded ad paid revenue value after adaptive banner shows
     */
    fun loadInlineAdaptiveBanner(
        adsKey: String,
        remoteConfig: Boolean,
        adsView: ViewGroup,
        shimmerOrAdsSpace: View?,
        maxHeight: Int,
        landscape: Boolean = false,
        onAdLoaded: (mcAdView: MCAdView?) -> Unit,
        onAdFailedToLoads: () -> Unit,
        onAdValidate: (() -> Unit)? = null,
        onAdClicked: (() -> Unit)? = null,
        onAdImpression: (() -> Unit)? = null,
        onAdOpened: (() -> Unit)? = null,
        onAdClose: (() -> Unit)? = null,
        onPaidEventListener: ((MCAdInfo?) -> Unit)? = null,
    ): BannerAdUtils =
        loadInlineAdaptiveBanner(
            adsKey, remoteConfig, adsView, shimmerOrAdsSpace, maxHeight, landscape,
            object : BannerAdCallbacks {
                // Same adaptation, with onAdClose also mapped to onAdClosed.
                override fun onAdClicked() { onAdClicked?.invoke() }
                override fun onAdFailedToLoad() { onAdFailedToLoads.invoke() }
                override fun onAdValidate() { onAdValidate?.invoke() }
                override fun onAdImpression() { onAdImpression?.invoke() }
                override fun onAdLoaded(mcAdView: MCAdView?) = onAdLoaded.invoke(mcAdView)
                override fun onAdOpened() { onAdOpened?.invoke() }
                override fun onAdClosed() { onAdClose?.invoke() }
            },
            onPaidEventListener
        )

    /**
     * Callback version of [loadInlineAdaptiveBanner]. See that method for full Java/Compose documentation.
     *
     * @param callbacks Lifecycle callbacks for this request.
     */
    fun loadInlineAdaptiveBanner(
        adsKey: String?,
        remoteConfig: Boolean,
        adsView: ViewGroup?,
        shimmerOrAdsSpace: View?,
        maxHeight: Int,
        landscape: Boolean = false,
        callbacks: BannerAdCallbacks?,
        onPaidEventListener: ((MCAdInfo?) -> Unit)? = null,
    ): BannerAdUtils = loadInternal(
        adsKey = adsKey,
        remoteConfig = remoteConfig,
        adsView = adsView,
        shimmerOrAdsSpace = shimmerOrAdsSpace,
        adType = AdTypes.INLINE_ADAPTIVE,
        callbacks = callbacks,
        onPaidEventListener = onPaidEventListener,
        maxHeight = maxHeight,
        landscape = landscape,
    )

    fun destroyBanner(adsView: ViewGroup?) {
        TalraRoBannerAds.destroy(adsView)
    }


    private fun loadInternal(
        adsKey: String?,
        remoteConfig: Boolean,
        adsView: ViewGroup?,
        shimmerOrAdsSpace: View?,
        adType: AdTypes,
        callbacks: BannerAdCallbacks?,
        onPaidEventListener: ((MCAdInfo?) -> Unit)? = null,
        maxHeight: Int = 0,
        landscape: Boolean = false,
        style: String? = "bottom",
    ): BannerAdUtils {
        // Stored on the instance, so each load call replaces the listener from the previous call.
        this.onPaidEventListener = onPaidEventListener



        val activity = mActivity.get()
        // Off the main thread the call is only logged. No callback fires.
        if (!isMainThread()) {
            Logger.log(
                Level.ERROR, Category.BannerAd,
                "Banner ad can't be loaded or shown on a non-main thread. Please call on the main thread. caller:${screenName}"
            )
            return this
        }

        // A destroyed or finishing activity returns without calling any callback.
        if (activity?.isDestroyed == true || activity?.isFinishing == true) {
            return this
        }

        // Reached when the weak reference has been cleared or no container was given. In that case
        // onAdValidate runs, then onAdFailed.
        if (activity == null || adsView == null) {
            callbacks?.onAdValidate()
            callbacks?.onAdFailed("Activity or banner container is null")
            return this
        }

        TalraRoAdGate.registerNetworkObserver(activity.applicationContext)
        getAdValidationScreenName()

        // Runs before the availability checks so the container is cleared of any previous ad. If a
        // check then fails, the container is hidden.
        prepareContainer(adsView, shimmerOrAdsSpace)

        val webViewEnabled = TalraRoAdGate.isWebViewEnabled()
        // Any closed gate hides both the container and the shimmer. The reason string then lists
        // every gate's value so the log shows which one blocked the load.
        if (!webViewEnabled || !TalraRoConnectivityStatus.isConnected() || !remoteConfig || TalraRoAds.isPurchase()) {
            callbacks?.onAdValidate()
            adsView.isVisible = false
            shimmerOrAdsSpace?.isVisible = false
            val reason =
                "can't load banner ad network available:${TalraRoConnectivityStatus.isConnected()} remote enabled:$remoteConfig purchased:${TalraRoAds.isPurchase()} web view enabled:${webViewEnabled}"
            Logger.log(Level.ERROR, Category.BannerAd, reason)
            callbacks?.onAdFailed(reason)
            return this
        }

        Logger.log(
            Level.DEBUG, Category.BannerAd,
            "loading ${adType.name} remote Enabled: $remoteConfig bannerId:$adsKey"
        )
        Logger.log(Level.DEBUG, Category.BannerAd, "doesPreCache: ${preCache}")
        Logger.log(Level.DEBUG, Category.BannerAd, "style: ${style}")
        // With preCache the layout listener and validateSize are both skipped, and the load starts
        // at once with no size check. If the container has not been laid out yet, the width comes
        // from the screen width.
        if (!preCache) {
            attachLayoutListener(
                activity,
                adsView,
                shimmerOrAdsSpace,
                adsKey,
                adType,
                callbacks,
                maxHeight,
                landscape,
                style
            )
        } else {
            createBanner(
                activity,
                adsView,
                shimmerOrAdsSpace,
                adsKey,
                adType,
                callbacks,
                maxHeight,
                landscape,
                style
            )
        }
        return this
    }

    private fun prepareContainer(adsView: ViewGroup, shimmerOrAdsSpace: View?) {
        adsView.isVisible = true
        if (shimmerShow) {
            shimmerOrAdsSpace?.isVisible = true
            Logger.log(Level.DEBUG, Category.BannerAd, "banner shimmer show theme:${shimmerTheme}")
        }
        // Clearing the container here means getChildAt(0) in onAdLoaded refers to the newly loaded
        // ad view.
        adsView.removeAllViews()
    }

    private fun attachLayoutListener(
        activity: Activity, adContainer: ViewGroup, shimmerOrAdsSpace: View?,
        adsKey: String?, adType: AdTypes, callbacks: BannerAdCallbacks?,
        maxHeight: Int, landscape: Boolean, style: String?,
    ) {
        // If the observer is no longer alive, the method returns without loading and without any
        // callback.
        val observer = adContainer.viewTreeObserver
        if (!observer.isAlive) return

        observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                Logger.log(Level.DEBUG, Category.BannerAd, "onGlobalLayout called")
                // A density of zero or less falls back to 1 so the pixel-to-dp division stays
                // defined. For example, 1080px at density 2.75 gives 392dp.
                val density = activity.resources.displayMetrics.density.takeIf { it > 0f } ?: 1f
                viewHeight = (adContainer.measuredHeight / density).toInt()
                viewWidth = (adContainer.measuredWidth / density).toInt()
                // Before layout the measured width is 0, so the screen width in dp is used
                // instead.
                if (viewWidth <= 0) {
                    viewWidth = (activity.resources.displayMetrics.widthPixels / density).toInt()
                }
                Logger.log(
                    Level.INFO,
                    Category.BannerAd,
                    "${adType.name} height:$viewHeight width:$viewWidth"
                )

                if (validateSize(adType, maxHeight, callbacks)) {
                    createBanner(
                        activity,
                        adContainer,
                        shimmerOrAdsSpace,
                        adsKey,
                        adType,
                        callbacks,
                        maxHeight,
                        landscape,
                        style
                    )
                }

                // The listener stays attached until a nonzero container height is measured. Inline
                // adaptive is the exception and detaches at once, because it validates maxHeight
                // rather than the measured height. Until then every layout pass re-measures and
                // re-validates, and a zero height fires onAdValidate and onAdFailed again on each
                // pass.
                if (viewHeight != 0 || adType == AdTypes.INLINE_ADAPTIVE) {
                    adContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
                // Keeps the latest listener so a failed load can detach it. It is overwritten on
                // every layout pass and by each later attachLayoutListener call on this instance.
                removeLayoutListener = {
                    adContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        })
    }

    /**
     * Returns true when the measured size fits the format, with sizes in dp. BANNER needs at least
     * 50x320, MEDIUM_RECTANGLE 250x300 and LARGE_BANNER 100x320. Collapse checks height only, and
     * INLINE_ADAPTIVE checks only maxHeight against 50. On failure it logs the error, then calls
     * onAdValidate followed by onAdFailed.
     */
    private fun validateSize(adType: AdTypes, maxHeight: Int, callbacks: BannerAdCallbacks?): Boolean {
        val error = when (adType) {
            AdTypes.BANNER ->
                if (viewHeight < 50 || viewWidth < 320)
                    "Incorrect view size, view height size must be greater or equal to 50dp and width must be 320dp"
                else null

            AdTypes.MEDIUM_RECTANGLE ->
                if (viewHeight < 250 || viewWidth < 300)
                    "Incorrect view size, view height size must be greater or equal to 250dp and width must be 300dp"
                else null

            AdTypes.Collapse ->
                if (viewHeight < 50) "Incorrect view size, view size must be greater or equal to 50dp" else null

            AdTypes.LARGE_BANNER ->
                if (viewHeight < 100 || viewWidth < 320)
                    "Incorrect view size, view height size must be greater or equal to 100dp and width must be 320dp"
                else null

            AdTypes.INLINE_ADAPTIVE ->
                if (maxHeight < 50)
                    "Incorrect view size, view height size must be greater or equal to 50dp and width must be 320dp"
                else null
        }
        return if (error == null) {
            true
        } else {
            Logger.log(Level.ERROR, Category.BannerAd, error)
            callbacks?.onAdValidate()
            callbacks?.onAdFailed(error)
            false
        }
    }

    private fun createBanner(
        activity: Activity,
        adContainer: ViewGroup,
        shimmerOrAdsSpace: View?,
        adsKey: String?,
        adType: AdTypes,
        callbacks: BannerAdCallbacks?,
        maxHeight: Int,
        landscape: Boolean,
        style: String?,
    ) {
        val state = stateFor(adType)
        // Drops the request while this format is loading. This also keeps repeated layout passes
        // from starting parallel loads while the listener is still attached.
        if (state.isLoading) {
            Logger.log(
                Level.DEBUG,
                Category.BannerAd,
                "${state.logType} banner ad already in loading process"
            )
            return
        }
        state.isLoading = true

        // The start time for the response-time log on both the load and the failure paths.
        val loadReqMillis = SystemClock.elapsedRealtime()
        val size = sdkSizeFor(adType)
        val widthDp = bannerWidthDp(activity, adContainer, landscape)
        val heightDp = bannerHeightDp(adType, maxHeight)

        if (adType == AdTypes.INLINE_ADAPTIVE) {
            Logger.log(Level.DEBUG, Category.BannerAd, "Inline Adaptive banner ad start loading")
        }

        // One load path for every banner format: the size varies, and adaptive and
        // collapsible banners pass extra placement data.
        TalraRoBannerAds.load(
            activity, adContainer, adsKey, size, widthDp, heightDp,
            callback = object : TalraRoBannerCallback() {
                override fun onAdLoaded(adInfo: MCAdInfo?) {
                    state.isLoading = false
                    // The cast gives null if the first child is not an MCAdView, and that null is
                    // passed to onAdLoaded.
                    state.view = adContainer.getChildAt(0) as? MCAdView
                    shimmerOrAdsSpace?.isVisible = false
                    logAdLoadEvent(loadReqMillis, adsKey, state.logType)
                    callbacks?.onAdLoaded(state.view)
                }

                override fun onAdDisplayed(adInfo: MCAdInfo?) {
                    Logger.log(Level.DEBUG, Category.BannerAd, "${state.logType} banner ad impression")
                    shimmerOrAdsSpace?.isVisible = false
                    callbacks?.onAdImpression()
                }

                override fun onAdClicked(adInfo: MCAdInfo?) {
                    Logger.log(Level.DEBUG, Category.BannerAd, "${state.logType} banner ad clicked")
                    callbacks?.onAdClicked()
                }

                override fun onAdExpanded(adInfo: MCAdInfo?) {
                    Logger.log(Level.DEBUG, Category.BannerAd, "${state.logType} banner ad opened")
                    callbacks?.onAdOpened()
                }

                override fun onAdHidden(adInfo: MCAdInfo?) {
                    Logger.log(Level.DEBUG, Category.BannerAd, "${state.logType} banner ad closed")
                    callbacks?.onAdClosed()
                }

                override fun onAdCollapsed(adInfo: MCAdInfo?) {
                    Logger.log(Level.DEBUG, Category.BannerAd, "${state.logType} banner ad closed")
                    callbacks?.onAdClosed()
                }

                override fun onAdLoadFailed(error: TalraRoError) {
                    state.isLoading = false
                    // Detaches the layout listener so a later layout pass does not start the
                    // failed load again.
                    removeLayoutListener?.invoke()
                    shimmerOrAdsSpace?.isVisible = false
                    // The container stays visible on failure only if it still holds a child view.
                    if (adContainer.childCount == 0) {
                        adContainer.isVisible = false
                    } else {
                        adContainer.isVisible = true
                    }
                    logAdFailEvent(loadReqMillis, adsKey, error, state.logType)
                    // Both failure callbacks fire: onAdFailedToLoad without a message, then
                    // onAdFailed with the full error text.
                    callbacks?.onAdFailedToLoad()
                    callbacks?.onAdFailed(error.fullMessage)
                }

                // A display failure reports only onAdFailed. It does not call onAdFailedToLoad and
                // does not change isLoading.
                override fun onAdDisplayFailed(adInfo: MCAdInfo?, error: TalraRoError) {
                    Logger.log(
                        Level.ERROR, Category.BannerAd,
                        "${state.logType} banner ad display failed:${error.message}"
                    )
                    callbacks?.onAdFailed(error.fullMessage)
                }

                override fun onAdRevenuePaid(adInfo: MCAdInfo?) {
                    onPaidEventListener?.invoke(adInfo)
                }
            },
            extraParameter = if (adType == AdTypes.INLINE_ADAPTIVE) mapOf("adaptive_banner" to "true") else null,
            loadExtraParameter = if (adType == AdTypes.Collapse) mapOf("collapsible" to (style ?: "bottom")) else null,
        )
    }

    private fun sdkSizeFor(adType: AdTypes) = when (adType) {
        AdTypes.BANNER -> TalraRoBannerAds.Size.BANNER
        AdTypes.MEDIUM_RECTANGLE -> TalraRoBannerAds.Size.MREC
        AdTypes.Collapse -> TalraRoBannerAds.Size.COLLAPSIBLE
        AdTypes.LARGE_BANNER -> TalraRoBannerAds.Size.LEADER
        AdTypes.INLINE_ADAPTIVE -> TalraRoBannerAds.Size.INLINE_ADAPTIVE
    }

    private fun bannerWidthDp(activity: Activity, adContainer: ViewGroup, landscape: Boolean): Int {
        // Landscape always requests a width of 320dp, whatever the container or screen size.
        if (landscape) return 320
        val density = activity.resources.displayMetrics.density.takeIf { it > 0f } ?: 1f
        val containerWidthPx =
            if (adContainer.width > 0) adContainer.width else activity.resources.displayMetrics.widthPixels
        // For example, a 720px container at density 2.0 gives 360dp. A 540px container gives
        // 270dp, which is raised to 320.
        return (containerWidthPx / density).toInt().coerceAtLeast(320)
    }

    private fun bannerHeightDp(adType: AdTypes, maxHeight: Int) = when (adType) {
        AdTypes.MEDIUM_RECTANGLE -> 250
        AdTypes.LARGE_BANNER -> 100
        // A maxHeight of 30 becomes 50. The layout path already rejects values under 50 in
        // validateSize, so this floor matters mainly on the preCache path, which skips validation.
        AdTypes.INLINE_ADAPTIVE -> maxHeight.coerceAtLeast(50)
        else -> 50
    }

    private fun logAdLoadEvent(loadReqMillis: Long, adId: String?, type: String) {
        val adResponseTime = bannerResponseTime(loadReqMillis, adId, "load")
        Logger.log(Level.DEBUG, Category.BannerAd, "$type banner ad response time:$adResponseTime")
        Logger.log(Level.DEBUG, Category.BannerAd, "$type banner ad loaded")
    }

    private fun logAdFailEvent(loadReqMillis: Long, adId: String?, error: TalraRoError, type: String) {
        val adResponseTime = bannerResponseTime(loadReqMillis, adId, "fail")
        Logger.log(Level.DEBUG, Category.BannerAd, "$type banner ad response time:$adResponseTime")
        Logger.log(Level.ERROR, Category.BannerAd, "$type banner ad loading failed:${error.message}")
        if (!error.adapterDetails.isNullOrBlank()) {
            Logger.log(
                Level.ERROR,
                Category.BannerAd,
                "$type banner ad adapterDetails:${error.adapterDetails}"
            )
        }
    }

    private fun bannerResponseTime(loadReqMillis: Long, adId: String?, status: String): String {
        // elapsedRealtime is monotonic, and the floor at 0 keeps the value from going negative.
        // For example, 1234 ms formats as "1.23". Locale.US keeps the decimal separator a dot.
        val elapsedMillis = (SystemClock.elapsedRealtime() - loadReqMillis).coerceAtLeast(0L)
        val elapsedSeconds = String.format(
            Locale.US,
            "%.2f",
            elapsedMillis / 1000.0
        )
        // Uses the last four characters of the key. For example, key "abc12345" after 1234 ms
        // gives "banner_2345_load_1.23". A null key gives "banner__load_1.23".
        return "banner_${(adId.orEmpty()).takeLast(4)}_${status}_${elapsedSeconds}"
    }

    private fun getAdValidationScreenName(): String? {
        Logger.log(Level.INFO, Category.BannerAd, "Ad validation screen Name $screenName")
        return screenName
    }

    /**
     * Threads without a Looper return null here, so they count as non-main.
     */
    private fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()


    private fun stateFor(adType: AdTypes): BannerState = when (adType) {
        AdTypes.BANNER -> adaptiveState
        AdTypes.MEDIUM_RECTANGLE -> mediumState
        AdTypes.Collapse -> collapsibleState
        AdTypes.LARGE_BANNER -> largeState
        AdTypes.INLINE_ADAPTIVE -> inlineAdaptiveState
    }

    /**
     * Holds per-format load state. The instances live in the companion object, so they are shared
     * by every BannerAdUtils in the process, not kept per instance or per screen.
     */
    private class BannerState(val logType: String) {
        var isLoading = false
        var view: MCAdView? = null
    }

    /**
     * One state per format. While a format is loading, a second request for that format is
     * dropped, even when it comes from another screen or instance. isLoading is cleared only in
     * onAdLoaded and onAdLoadFailed.
     */
    private companion object {
        private val adaptiveState = BannerState("Default")
        private val mediumState = BannerState("medium")
        private val collapsibleState = BannerState("Collapsible")
        private val largeState = BannerState("large")
        private val inlineAdaptiveState = BannerState("Inline Adaptive")
    }
}
