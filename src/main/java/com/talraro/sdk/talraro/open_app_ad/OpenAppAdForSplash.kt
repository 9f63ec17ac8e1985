/*
 * Loads and shows a splash open ad through the shared MCSplashAdManager instance. loadAd runs on
 * the main thread and passes the TalraRoAdGate check. It then answers at once when the ad is ready
 * or the gate refuses, or else it joins the companion's loader set. Only one load runs at a time,
 * and that load's listener delivers the result to every waiting instance. showAdIfAvailable checks
 * the gate again, refuses while another full screen ad shows, and hands the ad to the manager with
 * a container. Load time and the loading flag live in the companion, so readiness and the four
 * hour expiry are shared by all instances.
 */
package com.talraro.sdk.talraro.open_app_ad

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.models.TalraRoError
import com.talraro.sdk.talraro.utils.TalraRoAdGate
import com.talraro.sdk.talraro.utils.InterstitialState
import com.mcsdk.core.api.MCAdInfo
import com.mcsdk.core.api.MCError
import com.mcsdk.splash.api.MCSplashAdManager
import com.mcsdk.splash.api.MCSplashAdManagerListener

class OpenAppAdForSplash @JvmOverloads constructor(
    val context: Activity,
    private val remoteValue: Boolean,
    private val openAppAdId: String,
    private val adShowCappingForInterAndOpenAd: Long,
    private val onPaidEventListener: ((MCAdInfo?) -> Unit)? = null
) {

    /**
     * Replaced by each loadAd and merged by showAdIfAvailable. It is read when a result arrives,
     * so a waiting instance gets the callbacks of its latest loadAd.
     */
    private var callbacks: SplashOpenAdCallbacks? = null
    /**
     * Passed to the gate as the screen name. It defaults to the activity's class simple name until
     * setAdValidationScreenName changes it.
     */
    private var adValidationScreenName: String? = context::class.java.simpleName
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setAdValidationScreenName(name: String): OpenAppAdForSplash {
        adValidationScreenName = name
        return this
    }

    fun loadAd(
        onLoaded: (() -> Unit)? = null,
        onFailed: ((String) -> Unit)? = null,
        onValidate: (() -> Unit)? = null
    ): OpenAppAdForSplash {
        // Stored before the thread hop, so the callbacks are in place even when the body runs
        // later on the main looper.
        callbacks = SplashOpenAdCallbacks(
            onLoaded = onLoaded,
            onFailed = onFailed,
            onValidate = onValidate
        )
        runOnMain {
            if (!TalraRoAdGate.canLoad(
                    context,
                    remoteValue,
                    context,
                    adValidationScreenName,
                    "SplashOpenAd"
                )
            ) {
                // A refused gate calls only onValidate, and neither onLoaded nor onFailed follows.
                onValidate?.invoke()
                return@runOnMain
            }
            if (isLoadingSplashOpenAppAd) {
                Logger.log(
                    Level.DEBUG,
                    Category.SplashOpenAd,
                    "isLoadingSplashOpenAppAd:$isLoadingSplashOpenAppAd isAdAvailable:${isReady()}"
                )
                // The running load will report to this instance too. Because loaders is a set, an
                // instance that calls loadAd twice during one load is told once.
                loaders += this
                return@runOnMain
            }
            if (isReady()) {
                Logger.log(
                    Level.DEBUG,
                    Category.SplashOpenAd,
                    "isLoadingSplashOpenAppAd:$isLoadingSplashOpenAppAd isAdAvailable:${isReady()}"
                )
                // When the main thread is the caller, this runs before loadAd returns, because
                // runOnMain runs the block inline.
                onLoaded?.invoke()
                return@runOnMain
            }

            // This flag lives in the companion, so every instance shares it. While any load runs,
            // a later loadAd starts none and waits in loaders for the running load's result.
            isLoadingSplashOpenAppAd = true
            loaders += this
            // The listener is built in this instance, so onAdHidden and onAdDisplayFailed use this
            // instance's callbacks, while load results go to every instance in loaders.
            MCSplashAdManager.getInstance().setListener(object : MCSplashAdManagerListener {
                override fun onAdLoaded(adInfo: MCAdInfo?) {
                    // The flag is cleared before any callback runs, so a callback may start a
                    // fresh load.
                    isLoadingSplashOpenAppAd = false
                    // Stamped with elapsed realtime, so isReady and isReadyStatic measure the four
                    // hour window from this load.
                    loadTime = SystemClock.elapsedRealtime()
                    Logger.log(Level.DEBUG, Category.SplashOpenAd, "splash open ad loaded")
                    takeLoaders().forEach { it.callbacks?.onLoaded?.invoke() }
                }

                override fun onAdLoadFailed(error: MCError?) {
                    isLoadingSplashOpenAppAd = false
                    val mappedError = TalraRoError.from(error)
                    Logger.log(
                        Level.ERROR,
                        Category.SplashOpenAd,
                        "splash open ad failed:${mappedError.message}"
                    )
                    takeLoaders().forEach { it.callbacks?.onFailed?.invoke(mappedError.fullMessage) }
                }

                override fun onAdLoadFinished() {
                    Logger.log(Level.DEBUG, Category.SplashOpenAd, "splash open ad load finished")
                }

                override fun onAdDisplayed(adInfo: MCAdInfo?) {
                    InterstitialState.setShowingOpenAppAd(true)
                    Logger.log(Level.DEBUG, Category.SplashOpenAd, "Splash open ad show")
                }

                override fun onAdHidden(adInfo: MCAdInfo?) {
                    InterstitialState.setShowingOpenAppAd(false)
                    // Capping starts only after the ad closes, using this instance's capping
                    // value.
                    InterstitialState.activateInterAndOpenAdShowCapping(adShowCappingForInterAndOpenAd)
                    Logger.log(Level.DEBUG, Category.SplashOpenAd, "Splash open ad dismiss")
                    callbacks?.onDismiss?.invoke()
                }

                override fun onAdClicked(adInfo: MCAdInfo?) {
                    Logger.log(Level.DEBUG, Category.SplashOpenAd, "Splash open ad clicked")
                }

                override fun onAdDisplayFailed(adInfo: MCAdInfo?, error: MCError?) {
                    InterstitialState.setShowingOpenAppAd(false)
                    val mappedError = TalraRoError.from(error)
                    Logger.log(
                        Level.ERROR,
                        Category.SplashOpenAd,
                        "Splash open ad failed to sho:${mappedError.message}"
                    )
                    callbacks?.onShowFailed?.invoke(mappedError.fullMessage)
                }

                override fun onAdRevenuePaid(adInfo: MCAdInfo?) {
                    onPaidEventListener?.invoke(adInfo)
                }

                // A timeout is handled like a failed load, with a fixed message in place of a
                // mapped error.
                override fun onAdLoadTimeout() {
                    isLoadingSplashOpenAppAd = false
                    Logger.log(
                        Level.ERROR,
                        Category.SplashOpenAd,
                        "splash open ad failed:Splash open app load timeout"
                    )
                    takeLoaders().forEach { it.callbacks?.onFailed?.invoke("Splash open app load timeout") }
                }
            })
            MCSplashAdManager.getInstance().load()
        }
        return this
    }

    fun showAdIfAvailable(
        activity: Activity,
        container: ViewGroup? = activity.defaultOpenAdContainer(),
        onShowAdCompleteListener: (() -> Unit)? = null,
        onOpenAdFailedToShowListener: ((String?) -> Unit)? = null
    ): Boolean {
        // Keeps the load callbacks and swaps in the show ones. When no loadAd ran, empty callbacks
        // are the base.
        callbacks = (callbacks ?: SplashOpenAdCallbacks()).copy(
            onDismiss = onShowAdCompleteListener,
            onShowFailed = onOpenAdFailedToShowListener
        )
        // Off the main thread the call is reposted and false is returned at once, whatever the
        // posted call does later.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post {
                showAdIfAvailable(
                    activity,
                    container,
                    onShowAdCompleteListener,
                    onOpenAdFailedToShowListener
                )
            }
            return false
        }
        // The gate is checked again here, with the show activity in place of the constructor's
        // activity.
        if (!TalraRoAdGate.canLoad(
                activity,
                remoteValue,
                activity,
                adValidationScreenName,
                "SplashOpenAd"
            )
        ) {
            Logger.log(
                Level.DEBUG,
                Category.SplashOpenAd,
                "can't show splash open ad -> premium user:false web view enabled:true"
            )
            onOpenAdFailedToShowListener?.invoke("Splash open ad validation failed")
            return false
        }

        if (anyOtherAdShowing()) {
            Logger.log(
                Level.DEBUG,
                Category.SplashOpenAd,
                "can't show splash open ad -> app open ad or inter ad or reward ad is already showing"
            )
            onOpenAdFailedToShowListener?.invoke("Another full screen ad is showing")
            return false
        }

        // A ready ad with no container is reported as not ready.
        if (isReady() && container != null) {
            return try {
                // The flag is set before show, so anyOtherAdShowing refuses other ads at once.
                // onAdDisplayed sets it again, and onAdHidden or onAdDisplayFailed clears it.
                InterstitialState.setShowingOpenAppAd(true)
                Logger.log(Level.DEBUG, Category.SplashOpenAd, "Splash open ad will show")
                MCSplashAdManager.getInstance().show(activity, container)
                // True means the show was handed to the manager, and completion arrives later
                // through onDismiss.
                true
            } catch (err: Throwable) {
                InterstitialState.setShowingOpenAppAd(false)
                Logger.log(
                    Level.ERROR,
                    Category.SplashOpenAd,
                    "Splash open ad failed to sho:${err.message}",
                    err
                )
                onOpenAdFailedToShowListener?.invoke(err.message)
                false
            }
        } else {
            Logger.log(Level.DEBUG, Category.SplashOpenAd, "Splash open ad is not available")
            onOpenAdFailedToShowListener?.invoke("Splash open ad is not ready")
            return false
        }
    }

    fun isReady(): Boolean {
        // Both conditions must hold: the manager reports an ad, and the shared loadTime is set and
        // under four hours old. Before any load, loadTime is 0, so this returns false.
        return MCSplashAdManager.getInstance().isReady() && isOpenAdAvailable(loadTime)
    }

    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    companion object {
        @JvmStatic
        var isLoadingSplashOpenAppAd: Boolean = false

        @JvmStatic
        var loadTime: Long = 0

        /** The instances waiting on the running load, each told its result once. */
        private val loaders = mutableSetOf<OpenAppAdForSplash>()

        /**
         * Copies the set and then empties it, so each waiter hears one result, and instances that
         * join during the callbacks wait for the next load.
         */
        private fun takeLoaders() = loaders.toList().also { loaders.clear() }

        @JvmStatic
        fun isReadyStatic(): Boolean {
            return MCSplashAdManager.getInstance().isReady() && isOpenAdAvailable(loadTime)
        }
    }

    /**
     * A data class, so copy can replace the show callbacks while keeping the load ones.
     */
    private data class SplashOpenAdCallbacks(
        val onLoaded: (() -> Unit)? = null,
        val onFailed: ((String) -> Unit)? = null,
        val onValidate: (() -> Unit)? = null,
        val onDismiss: (() -> Unit)? = null,
        val onShowFailed: ((String) -> Unit)? = null
    )
}
