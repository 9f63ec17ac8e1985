/*
 * Wraps the rewarded-ad facade `TalraRoRewardedAds` for one activity and forwards its SDK
 * callbacks to a caller's `RewardCallbacks`. Loading and showing run only on the main thread and
 * only after a gate that checks connectivity, the remote flag, purchase state, web view support
 * and whether the activity is still alive. `loadAndShowRewardAd` chains these steps behind a
 * loading dialog: it shows an ad that is already ready, polls a load already in flight, or starts
 * a new load with a countdown timeout. Whichever of load, failure or timeout comes first cancels
 * the others. These paths coordinate through the dialog slot in `InterstitialState`, the
 * `loadAndShowTimer` field and the `isPause` flag, which activity lifecycle callbacks update.
 */
package com.talraro.sdk.talraro.rewarded_ads

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.constraintlayout.widget.ConstraintLayout
import com.talraro.sdk.talraro.TalraRoAds
import com.talraro.sdk.talraro.callbacks.TalraRoRewardedCallback
import com.talraro.sdk.talraro.callbacks.RewardCallbacks
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.models.TalraRoError
import com.talraro.sdk.talraro.rewarded.TalraRoRewardedAds
import com.talraro.sdk.talraro.utils.TalraRoAdGate
import com.talraro.sdk.talraro.utils.TalraRoConnectivityStatus
import com.talraro.sdk.talraro.utils.InterstitialState
import com.talraro.sdk.talraro.utils.LoadingAdDialog
import com.mcsdk.core.api.MCAdInfo
import com.mcsdk.core.api.MCReward
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Every public method returns `this`, so setters, loads and shows can be chained on one instance.
 */
class RewardAdUtils(activity: Activity?, private val screenName: String?) {

    /**
     * Held weakly so this helper does not keep the screen alive; each use re-reads `get()` and
     * must handle null once the activity is gone.
     */
    private val activity = WeakReference(activity)
    private var lastLoadedAdsKey: String? = null
    /**
     * Uses the monotonic `elapsedRealtime` clock, so wall-clock changes do not skew the response
     * time; it stays 0 until the first accepted load.
     */
    private var loadReqMillis: Long = 0L
    /**
     * Both names start as `screenName`. `adCallerName` is only logged, and
     * `adValidationScreenName` is logged during the load gate.
     */
    private var adCallerName: String? = screenName
    private var adValidationScreenName: String? = screenName
    /**
     * Holds the countdown of the current load-and-show attempt; every cancel in this class acts on
     * whatever timer this field points to at that moment.
     */
    internal var loadAndShowTimer: CountDownTimer? = null
    /**
     * True from a pause or destroy of the tracked activity until its next resume; deferred steps
     * check it so no dialog or ad is opened while the screen is in the background.
     */
    private var isPause = false
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
    /**
     * Posts to the main looper, so delayed work runs on the thread that the main-thread checks
     * require.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * If the activity is null here, neither the network observer nor the lifecycle callbacks are
     * registered, and `isPause` then never changes.
     */
    init {
        activity?.applicationContext
            ?.let { appContext -> TalraRoAdGate.registerNetworkObserver(appContext) }
        activityLifecycleObserver()
    }

    fun setAdCallerName(name: String?): RewardAdUtils {
        adCallerName = name
        return this
    }

    fun setAdValidationScreenName(name: String?): RewardAdUtils {
        adValidationScreenName = name
        return this
    }

    /**
     * Called from `canLoadReward`, so the name is logged once per load gate.
     */
    private fun getAdValidationScreenName(): String? {
        Logger.log(
            Level.INFO,
            Category.RewardedAd,
            "Ad validation screen Name $adValidationScreenName"
        )
        return adValidationScreenName
    }

    /**
     * Checks run in a fixed order: wrong thread (only logged, no callback), then the gate
     * (`onAdValidate` and `onAdFailed`), then a blank key (`onAdFailed`). Only after all of them
     * pass is a load requested.
     */
    fun loadRewardAd(
        adsKey: String?,
        remoteConfig: Boolean,
        callbacks: RewardCallbacks?,
        onPaidEventListener: ((info: MCAdInfo) -> Unit)? = null,
        userId: String? = null,
        userCustomData: String? = null
    ): RewardAdUtils {
        if (!isMainThread()) {
            Logger.log(
                Level.ERROR,
                Category.RewardedAd,
                "Reward ad can't be loaded or shown on a non-main thread. Please call on the main thread. caller:$screenName"
            )
            return this
        }
        // Uses the activity's current application context, which is null once the activity has
        // been collected.
        TalraRoAdGate.registerNetworkObserver(activity.get()?.applicationContext)
        Logger.log(Level.INFO, Category.RewardedAd, "Ad Caller Name $adCallerName")
        if (!canLoadReward(remoteConfig, callbacks)) return this

        if (adsKey.isNullOrBlank()) {
            val errorMessage = "can't load reward ad because placement id is blank"
            Logger.log(Level.ERROR, Category.RewardedAd, errorMessage)
            callbacks?.onAdFailed(errorMessage)
            return this
        }

        // Recorded before the load finishes. It is used by the key-less showRewardAd, by isReady's
        // default and by the response-time label.
        lastLoadedAdsKey = adsKey
        loadReqMillis = SystemClock.elapsedRealtime()
        Logger.log(Level.DEBUG, Category.RewardedAd, "reward ad requesting with:$adsKey")

        Logger.log(Level.DEBUG, Category.RewardedAd, "low ad id $adsKey")

        // Each SDK load event is translated to the matching `RewardCallbacks` method.
        // Load-finished is forwarded separately from loaded and failed.
        TalraRoRewardedAds.load(adsKey, object : TalraRoRewardedCallback() {
            override fun onAdLoaded(adInfo: MCAdInfo?) {
                Logger.log(Level.DEBUG, Category.RewardedAd, "reward ad response time:${rewardResponseTime("load")}")
                Logger.log(Level.DEBUG, Category.RewardedAd, "reward ad loaded")
                callbacks?.onAdLoaded()
            }

            override fun onAdLoadFailed(error: TalraRoError) {
                Logger.log(Level.DEBUG, Category.RewardedAd, "reward ad response time:${rewardResponseTime("fail")}")
                Logger.log(Level.ERROR, Category.RewardedAd, "reward ad loading failed:${error.message}")
                if (!error.adapterDetails.isNullOrBlank()) {
                    Logger.log(Level.ERROR, Category.RewardedAd, "reward ad adapterDetails:${error.adapterDetails}")
                }
                // The caller receives `fullMessage`, while the log line above records only
                // `message` and the adapter details.
                callbacks?.onAdFailed(error.fullMessage)
            }

            override fun onAdLoadFinished() {
                Logger.log(Level.DEBUG, Category.RewardedAd, "reward ad load finished")
                callbacks?.onAdLoadFinished()
            }

            override fun onAdRevenuePaid(adInfo: MCAdInfo?) {
                // The paid listener is invoked only when the SDK supplies a non-null ad info.
                adInfo?.let { onPaidEventListener?.invoke(it) }
                Logger.log(Level.DEBUG, Category.RewardedAd, "reward ad paid event info=$adInfo")
            }
        }, userId, userCustomData)
        return this
    }

    /**
     * Falls back to the key of the last accepted `loadRewardAd`. If no load has been recorded, the
     * key is null and goes through the show gate.
     */
    fun showRewardAd(
        onRewardEarned: Runnable?,
        callbacks: RewardCallbacks?
    ): RewardAdUtils = showRewardAd(lastLoadedAdsKey, onRewardEarned, callbacks)

    fun showRewardAd(
        adsKey: String?,
        onRewardEarned: Runnable?,
        callbacks: RewardCallbacks?,
        onPaidEventListener: ((info: MCAdInfo) -> Unit)? = null
    ): RewardAdUtils {
        // Same main-thread rule as loading: off the main thread the caller gets no callback at
        // all.
        if (!isMainThread()) {
            Logger.log(
                Level.ERROR,
                Category.RewardedAd,
                "Reward ad can't be loaded or shown on a non-main thread. Please call on the main thread. caller:$screenName"
            )
            return this
        }
        val activeActivity = activity.get()
        // The gate runs before the blank-key check, so a null or blank key is first passed to
        // `isReady` inside `canShowReward`.
        if (!canShowReward(activeActivity, adsKey, callbacks)) return this
        if (adsKey.isNullOrBlank()) {
            val errorMessage = "can't show reward ad because placement id is blank"
            Logger.log(Level.ERROR, Category.RewardedAd, errorMessage)
            callbacks?.onAdFailed(errorMessage)
            return this
        }

        Logger.log(Level.DEBUG, Category.RewardedAd, "reward ad show requested with:$adsKey")
        val shown = TalraRoRewardedAds.show(
            activeActivity,
            adsKey,
            object : TalraRoRewardedCallback() {
                override fun onAdDisplayed(adInfo: MCAdInfo?) {
                    // Shared flag marks a full-screen ad as on screen; it is cleared again on hide
                    // or on display failure.
                    InterstitialState.isShowingInterAd = true
                    Logger.log(Level.DEBUG, Category.RewardedAd, "reward ad show")
                    callbacks?.onAdShow()
                }

                override fun onRewardedVideoStarted(adInfo: MCAdInfo?) {
                    Logger.log(Level.DEBUG, Category.RewardedAd, "reward ad video started")
                    callbacks?.onRewardVideoStarted()
                }

                override fun onRewardedVideoCompleted(adInfo: MCAdInfo?) {
                    Logger.log(Level.DEBUG, Category.RewardedAd, "reward ad video completed")
                    callbacks?.onRewardVideoCompleted()
                }

                override fun onUserRewarded(adInfo: MCAdInfo?, reward: MCReward?) {
                    Logger.log(
                        Level.DEBUG,
                        Category.RewardedAd,
                        "reward ad user rewarded label=${reward?.label} amount=${reward?.amount}"
                    )
                    // The runnable runs before `callbacks.onRewardEarned`, so both fire for one
                    // reward.
                    onRewardEarned?.run()
                    callbacks?.onRewardEarned()
                }

                override fun onUserRewardFailed(adInfo: MCAdInfo?) {
                    Logger.log(Level.ERROR, Category.RewardedAd, "reward ad user reward failed")
                    callbacks?.onRewardFailed()
                }

                override fun onAdClicked(adInfo: MCAdInfo?) {
                    Logger.log(Level.DEBUG, Category.RewardedAd, "reward ad clicked")
                    callbacks?.onAdClicked()
                }

                override fun onAdHidden(adInfo: MCAdInfo?) {
                    InterstitialState.isShowingInterAd = false
                    Logger.log(Level.DEBUG, Category.RewardedAd, "reward ad dismissed")
                    callbacks?.onAdDismiss()
                }

                override fun onAdDisplayFailed(adInfo: MCAdInfo?, error: TalraRoError) {
                    InterstitialState.isShowingInterAd = false
                    Logger.log(
                        Level.ERROR,
                        Category.RewardedAd,
                        "reward ad failed to show code:${error.code} msg:${error.message}"
                    )
                    // A display failure is reported twice, first as a display failure and then as
                    // a general failure, so a listener implementing both sees two calls.
                    callbacks?.onAdDisplayFailed(error.fullMessage)
                    callbacks?.onAdFailed(error.fullMessage)
                }

                override fun onAdRevenuePaid(adInfo: MCAdInfo?) {
                    adInfo?.let { onPaidEventListener?.invoke(it) }
                    Logger.log(Level.DEBUG, Category.RewardedAd, "reward ad paid event info=$adInfo")
                }
            }
        )
        // show returned false after reporting its refusal through onAdDisplayFailed above.
        if (!shown) {
            Logger.log(Level.DEBUG, Category.RewardedAd, "Reward ad is not available")
        }
        return this
    }

    /**
     * `loadingTimeout` is in milliseconds. With the default of 10000, the timeout callback fires
     * about ten seconds after the timer starts unless a load result cancels it first.
     */
    fun loadAndShowRewardAd(
        adsKey: String?,
        remoteConfig: Boolean,
        loadingTimeout: Long = 10000L,
        onRewardEarned: Runnable?,
        callbacks: RewardCallbacks?,
        dialogBinding: ConstraintLayout? = null,
        dialogFullscreenEnable: Boolean = false,
        dialogTitle: String? = null,
        onPaidEventListener: ((info: MCAdInfo) -> Unit)? = null,
        userId: String? = null,
        userCustomData: String? = null
    ): RewardAdUtils {
        // The ready path skips `canLoadReward`, so `remoteConfig` is ignored here, although
        // `showRewardAd` still applies its own gate.
        if (isReady(adsKey)) {
            showLoadingDialog(dialogBinding, dialogFullscreenEnable, dialogTitle)
            // After one second the ad is shown only if the screen is not paused and the dialog is
            // still up. If either check fails, nothing is shown and no callback fires.
            handler.postDelayed({
                if (!isPause && isDialogShowing()) {
                    dismissLoadingDialog()
                    showRewardAd(adsKey, onRewardEarned, callbacks, onPaidEventListener)
                }
            }, 1000L)
            return this
        }

        if (!canLoadReward(remoteConfig, callbacks)) {
            // While paused the dialog was already dismissed by the pause handler, so only a
            // foreground failure dismisses it here.
            if (!isPause) dismissLoadingDialog()
            return this
        }

        // An open dialog is the signal that the user is still waiting. If the activity is gone and
        // no dialog can be created, every later `isDialogShowing` check fails and no ad is shown.
        showLoadingDialog(dialogBinding, dialogFullscreenEnable, dialogTitle)

        // A load already running for this key is not duplicated; this call only waits for it.
        if (TalraRoRewardedAds.isLoading(adsKey)) {
            Logger.log(
                Level.DEBUG,
                Category.RewardedAd,
                "reward ad load/show already in progress"
            )
            // Poll each tick until the in-flight load becomes ready
            startLoadAndShowTimer(
                delayInMillis = loadingTimeout,
                onTick = {
                    if (!isPause && isDialogShowing() && TalraRoRewardedAds.isReady(adsKey)) {
                        // Cancelling first stops further ticks from showing the ad a second time.
                        // `onAdLoaded` is raised here because the running load reports to whoever
                        // started it, not to these callbacks.
                        loadAndShowTimer?.cancel()
                        dismissLoadingDialog()
                        callbacks?.onAdLoaded()
                        showRewardAd(adsKey, onRewardEarned, callbacks, onPaidEventListener)
                    }
                },
                onFinish = {
                    if (!isPause && isDialogShowing()) {
                        dismissLoadingDialog()
                        callbacks?.onAdFailed("Rewarded load timeout")
                    }
                }
            )
            return this
        }
        // Here the timer has no tick work and serves only as the timeout; `onAdLoaded`,
        // `onAdFailed` and `onAdValidate` in the wrapper below cancel it.
        startLoadAndShowTimer(
            delayInMillis = loadingTimeout,
            onFinish = {
                if (!isPause && isDialogShowing()) {
                    dismissLoadingDialog()
                    callbacks?.onAdFailed("Rewarded load timeout")
                }
            }
        )
        // The wrapper intercepts only load results. Display, click and reward methods keep their
        // interface defaults, because those events reach the caller through the callbacks passed
        // to `showRewardAd`.
        loadRewardAd(
            adsKey = adsKey,
            remoteConfig = remoteConfig,
            callbacks = object : RewardCallbacks {
                override fun onAdShow() = super.onAdShow()
                override fun onAdDismiss() = super.onAdDismiss()
                override fun onAdDisplayFailed(message: String?) =
                    super.onAdDisplayFailed(message)

                override fun onAdClicked() = super.onAdClicked()
                override fun onRewardVideoStarted() = super.onRewardVideoStarted()
                override fun onRewardVideoCompleted() = super.onRewardVideoCompleted()
                override fun onRewardEarned() = super.onRewardEarned()
                override fun onRewardFailed() = super.onRewardFailed()
                // The timeout is cancelled and the caller notified first. If the load completes
                // after the timeout already closed the dialog, the caller still gets `onAdLoaded`,
                // but the ad is not shown.
                override fun onAdLoaded() {
                    loadAndShowTimer?.cancel()
                    callbacks?.onAdLoaded()
                    if (!isPause && isDialogShowing()) {
                        dismissLoadingDialog()
                        showRewardAd(adsKey, onRewardEarned, callbacks, onPaidEventListener)
                    }
                }

                override fun onAdLoadFinished() = callbacks?.onAdLoadFinished() ?: Unit

                // Also reached when the gate inside `loadRewardAd` fails. That gate calls
                // `onAdValidate` before `onAdFailed`, so the cancel and dismiss steps run twice,
                // which the null-tolerant calls allow.
                override fun onAdFailed(message: String?) {
                    loadAndShowTimer?.cancel()
                    if (!isPause) dismissLoadingDialog()
                    callbacks?.onAdFailed(message)
                }

                override fun onAdValidate() {
                    loadAndShowTimer?.cancel()
                    if (!isPause) dismissLoadingDialog()
                    callbacks?.onAdValidate()
                }
            },
            onPaidEventListener = onPaidEventListener,
            userId = userId,
            userCustomData = userCustomData
        )
        return this
    }

    /**
     * Passes every argument through unchanged, so it behaves exactly like `loadAndShowRewardAd`.
     */
    fun loadAdShowRewardAdIfAlreadyInProgress(
        adsKey: String?,
        remoteConfig: Boolean,
        loadingTimeout: Long = 10000L,
        onRewardEarned: Runnable?,
        callbacks: RewardCallbacks?,
        dialogBinding: ConstraintLayout? = null,
        dialogFullscreenEnable: Boolean = false,
        dialogTitle: String? = null,
        onPaidEventListener: ((info: MCAdInfo) -> Unit)? = null,
        userId: String? = null,
        userCustomData: String? = null
    ): RewardAdUtils {
        return loadAndShowRewardAd(
            adsKey = adsKey,
            remoteConfig = remoteConfig,
            loadingTimeout = loadingTimeout,
            onRewardEarned = onRewardEarned,
            callbacks = callbacks,
            dialogBinding = dialogBinding,
            dialogFullscreenEnable = dialogFullscreenEnable,
            dialogTitle = dialogTitle,
            onPaidEventListener = onPaidEventListener,
            userId = userId,
            userCustomData = userCustomData
        )
    }

    /**
     * The default argument is evaluated at each call, so it uses the key of the most recent load
     * request, or null before any.
     */
    fun isReady(adsKey: String? = lastLoadedAdsKey): Boolean = TalraRoRewardedAds.isReady(adsKey)

    /**
     * Only the facade's `destroy` is called; the timer, the loading dialog and the lifecycle
     * callbacks of this helper are left as they are.
     */
    fun destroy() {
        TalraRoRewardedAds.destroy()
    }

    /**
     * All five conditions must hold. The activity-alive check takes part in the decision but is
     * not part of the error message, so a dead activity yields a message whose listed values may
     * all look fine.
     */
    private fun canLoadReward(remoteConfig: Boolean, callbacks: RewardCallbacks?): Boolean {
        val activeActivity = activity.get()
        val validationScreenName = getAdValidationScreenName()
        val isWebViewEnabled = TalraRoAdGate.isWebViewEnabled()
        val networkAvailable = TalraRoConnectivityStatus.isConnected()
        val isActivityAlive =
            activeActivity != null && !activeActivity.isFinishing && !activeActivity.isDestroyed
        Logger.log(
            Level.WARN,
            Category.AdValidation,
            "Rewarded validate: network available:$networkAvailable remote enabled:$remoteConfig purchased:${TalraRoAds.isPurchase()} web view enabled:$isWebViewEnabled screen=$validationScreenName"
        )

        val canLoad =
            networkAvailable && remoteConfig && !TalraRoAds.isPurchase() && isWebViewEnabled && isActivityAlive
        if (!canLoad) {
            val errorMessage =
                "cannot load reward ad network available:$networkAvailable remote enabled:$remoteConfig premium user:${TalraRoAds.isPurchase()} web view enabled:$isWebViewEnabled"
            Logger.log(Level.DEBUG, Category.RewardedAd, errorMessage)
            // `onAdValidate` is always called before `onAdFailed` on a gate failure; the
            // load-and-show wrapper relies on either one to cancel its timeout.
            callbacks?.onAdValidate()
            callbacks?.onAdFailed(errorMessage)
        }
        return canLoad
    }

    /**
     * Differs from the load gate by requiring the ad to be ready for this key and by not checking
     * the remote flag.
     */
    private fun canShowReward(activeActivity: Activity?, adsKey: String?, callbacks: RewardCallbacks?): Boolean {
        val isWebViewEnabled = TalraRoAdGate.isWebViewEnabled()
        val networkAvailable = TalraRoConnectivityStatus.isConnected()
        val isActivityAlive =
            activeActivity != null && !activeActivity.isFinishing && !activeActivity.isDestroyed
        val adReady = TalraRoRewardedAds.isReady(adsKey)
        val canShow =
            adReady && networkAvailable && !TalraRoAds.isPurchase() && isWebViewEnabled && isActivityAlive

        if (!canShow) {
            val errorMessage =
                "cannot show reward ad: is Ad loaded:$adReady network available:$networkAvailable premium user:${TalraRoAds.isPurchase()} web view enabled:$isWebViewEnabled"
            Logger.log(Level.DEBUG, Category.RewardedAd, errorMessage)
            callbacks?.onAdValidate()
            callbacks?.onAdFailed(errorMessage)
        }
        return canShow
    }

    /**
     * Example: key "abcd98765" and a load that took 1500 ms produce "reward_8765_load_1.50". A key
     * shorter than four characters is used whole, and a null key gives an empty middle part.
     */
    private fun rewardResponseTime(status: String): String {
        val elapsedSeconds =
            (SystemClock.elapsedRealtime() - loadReqMillis).coerceAtLeast(0L) / 1000.0
        val shortAdsKey = (lastLoadedAdsKey ?: "").takeLast(4)
        // `Locale.US` keeps a dot as the decimal separator regardless of the device locale.
        return "reward_${shortAdsKey}_${status}_${
            String.format(
                Locale.US,
                "%.2f",
                elapsedSeconds
            )
        }"
    }

    /**
     * Compares the calling thread's looper with the main one; a thread without a looper yields
     * null and fails the check.
     */
    private fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    private fun showLoadingDialog(
        loadingDialogViews: ConstraintLayout?,
        dialogIsFullScreen: Boolean,
        loadingMessage: String?
    ) {
        // Any earlier dialog is closed first so the shared slot tracks at most one; if the
        // activity is gone or finishing, the slot is left empty.
        dismissLoadingDialog()
        val currentActivity = activity.get() ?: return
        if (currentActivity.isFinishing || currentActivity.isDestroyed) return

        // The dialog is stored in a shared slot so the delayed, timer and load callbacks can find
        // and close it later.
        InterstitialState.loadingAdDialog =
            WeakReference(
                LoadingAdDialog(
                    currentActivity,
                    loadingDialogViews,
                    dialogIsFullScreen,
                    loadingMessage
                )
            )
        InterstitialState.loadingAdDialog?.get()?.show()
    }

    private fun dismissLoadingDialog() {
        // The slot is cleared even when the referenced dialog has already been collected.
        InterstitialState.loadingAdDialog?.get()?.dismiss()
        InterstitialState.loadingAdDialog = null
    }

    private fun isDialogShowing(): Boolean {
        // Returns false when no dialog is stored, when it was collected, or when it is no longer
        // showing.
        return InterstitialState.loadingAdDialog?.get()?.isShowing == true
    }

    /**
     * Ticks come about once per 1000 ms, so a 10000 ms timeout gives roughly ten chances for the
     * polling path to find a ready ad.
     */
    private fun startLoadAndShowTimer(
        delayInMillis: Long,
        onTick: (() -> Unit)? = null,
        onFinish: () -> Unit
    ) {
        loadAndShowTimer = object : CountDownTimer(delayInMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                onTick?.invoke()
            }

            override fun onFinish() {
                loadAndShowTimer?.cancel()
                onFinish.invoke()
            }
        }
        loadAndShowTimer?.start()
    }

    /**
     * Callbacks are registered on the `Application` and receive events for every activity; the
     * identity checks below limit the effect to the tracked activity.
     */
    private fun activityLifecycleObserver() {
        val currentActivity = activity.get() ?: return
        lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(paused: Activity) {
                // Pausing abandons any pending load-and-show: the dialog and timer are dropped, no
                // timeout failure is sent, and a late `onAdLoaded` notifies the caller without
                // showing the ad.
                if (activity.get() === paused) {
                    dismissLoadingDialog()
                    loadAndShowTimer?.cancel()
                    isPause = true
                }
            }

            override fun onActivityResumed(resumed: Activity) {
                if (activity.get() === resumed) {
                    // Resuming only clears the flag; an abandoned load-and-show is not restarted.
                    isPause = false
                }
            }

            override fun onActivityDestroyed(destroyed: Activity) {
                if (activity.get() === destroyed) {
                    dismissLoadingDialog()
                    loadAndShowTimer?.cancel()
                    isPause = true
                    // Unregisters itself once the tracked activity is destroyed, so the
                    // application stops calling into this helper.
                    lifecycleCallbacks?.let { callbacks ->
                        destroyed.application.unregisterActivityLifecycleCallbacks(callbacks)
                    }
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        }
        currentActivity.application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }
}
