/*
 * Shows a full-screen ad from the MCSplashAdManager singleton when the app process returns to the
 * foreground, and can preload or reload it. Construction registers the object on the main thread
 * for two kinds of events: activity lifecycle callbacks, which track the current activity through
 * a weak reference, and process lifecycle events, whose onStart and onStop drive loading and
 * showing. On each foreground event, onStart runs a chain of cappings and guards, then shows a
 * ready ad, starts a load with a countdown dialog, or only loads. The inner Listener receives SDK
 * events, updates the shared InterstitialState flags and the companion's openAdLoadTime, and feeds
 * the failed-load capping.
 */
package com.talraro.sdk.talraro.open_app_ad

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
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
import java.lang.ref.WeakReference

/**
 * Open App Ad controller that loads and shows an ad when the app returns to the foreground.
 */
class OpenAppAd @JvmOverloads constructor(
    val application: Application,
    private val openAppAdId: String,
    internal val openAdRemote: Boolean,
    private val showLoadingDialog: Boolean,
    private val loadAndShowOnRuntime: Boolean,
    private val loadAndShowTimeout: Long = 5000L,
    private val adShowCappingFromBackground: Long = 3000L,
    private val adShowCappingForInterAndOpenAd: Long = 0L,
    private val adFailedCap: Long = 0L,
    private val adFailedCappingTime: Long = 0L,
    private val onPaidEventListener: ((MCAdInfo?) -> Unit)? = null
) : Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {
    /**
     * Shared by every instance: a callback that receives the full error message on a failed load
     * or a timeout text, and openAdLoadTime, the elapsedRealtime of the last successful load,
     * which is reset to 0 when the ad is hidden, fails to display, or the instance is destroyed.
     */
    companion object {
        @JvmStatic
        var openAdFailedCallback: ((String) -> Unit)? = null

        @JvmStatic
        var openAdLoadTime = 0L
    }

    /**
     * Moves registration, loads and shows onto the main thread when they are called from
     * elsewhere, and schedules delayed shows.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Matched by class name in isExcludedActivity and replaced as a whole by
     * setExcludedActivities.
     */
    private val excludedActivities = ArrayList<Class<*>>()
    /**
     * Weak, so tracking the foreground activity does not keep a finished activity in memory;
     * updated on create, start and resume.
     */
    private var currentActivity: WeakReference<Activity>? = null
    private var openAdContainer: WeakReference<ViewGroup>? = null

    /**
     * Both reload flags are ignored while loadAndShowOnRuntime is true, because loads then start
     * only from onStart.
     */
    private var reloadAdOnDismiss = false
    private var reloadAdOnPause = false
    /**
     * Polls readiness once a second while the welcome-back dialog is up; cancelled again on stop,
     * on destroy and before a new timer starts.
     */
    private var loadingTimer: CountDownTimer? = null
    private var welcomeBackDialog: WelcomeBackDialog? = null

    private var customAdShowDelay = 0L
    /**
     * -1 means no custom layout was set; the value is passed unchanged to WelcomeBackDialog.
     */
    private var customLayout = -1

    /**
     * elapsedRealtime of the last process stop; it stays 0 until the first stop, which keeps
     * background capping off.
     */
    private var movedToBackgroundAt = 0L
    /**
     * Counts load failures toward adFailedCap; onAdLoaded resets it to 0.
     */
    private var failedCount = 0
    /**
     * elapsedRealtime deadline before which loads are skipped; 0 means no capping.
     */
    private var failedCappingUntil = 0L
    /**
     * The first process onStart after construction is skipped, so a cold launch does not trigger a
     * show.
     */
    private var fromInit = true
    private var loadReqMillis = 0L

    /**
     * Lifecycle registration needs the main thread, so a call from another thread posts it, and
     * registration and the init preload happen later.
     */
    init {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { register() }
        } else {
            register()
        }
    }

    fun setCustomLayoutLoadingDialog(layout: Int): OpenAppAd {
        customLayout = layout
        return this
    }

    fun setOpenAdContainer(container: ViewGroup?): OpenAppAd {
        // Passing null clears the container, so showOpenAd() falls back to the current activity's
        // default container.
        openAdContainer = container?.let { WeakReference(it) }
        return this
    }

    fun setReloadOnDismiss(value: Boolean): OpenAppAd {
        reloadAdOnDismiss = value
        Logger.log(Level.INFO, Category.OpenAppAd, "Reload Open Ad On Dismiss: $value")
        return this
    }

    fun setReloadOnPause(value: Boolean): OpenAppAd {
        reloadAdOnPause = value
        Logger.log(Level.INFO, Category.OpenAppAd, "Reload Open Ad On Pause: $value")
        return this
    }

    fun setExcludedActivities(list: ArrayList<Class<*>>): OpenAppAd {
        // The entries are copied, so later changes to the caller's list have no effect here.
        excludedActivities.clear()
        excludedActivities.addAll(list)
        list.forEachIndexed { index, activityClass ->
            Logger.log(Level.INFO, Category.OpenAppAd, "Excluded activity: index: $index name: ${activityClass.name}")
        }
        return this
    }

    fun setAdShowDelay(delay: Long): OpenAppAd {
        // Negative values become 0, meaning a show without delay.
        customAdShowDelay = delay.coerceAtLeast(0L)
        return this
    }

    /**
     * Requests an open app ad on the main thread unless it is disabled, capped or already loaded.
     */
    fun loadOpenAd(tag: String? = null): OpenAppAd {
        // Guards are checked in order and the first match ends the request. For example, with ads
        // disabled and a blank id, only the disabled message is logged. A false result from
        // canLoadORShowAd ends the request without a log.
        runOnMain {
            val activity = currentActivity?.get()
            when {
                OpenAppAdState.isAppOpenDisabled() -> {
                    Logger.log(Level.INFO, Category.OpenAppAd, "can't load ad its disabled by ${OpenAppAdState.TAG}")
                }
                anyOtherAdShowing() -> {
                    Logger.log(Level.INFO, Category.OpenAppAd, "Any other ad is showing can't send load request")
                }
                openAppAdId.isBlank() -> {
                    Logger.log(Level.ERROR, Category.OpenAppAd, "can't load open app ad because placement id is blank")
                }
                !canLoadORShowAd(activity, openAdRemote) -> {}
                // Failed-load capping blocks new requests until failedCappingUntil passes.
                isFailedCappingActive() -> {
                    Logger.log(Level.INFO, Category.OpenAppAd, "can't load ad its disabled by ${OpenAppAdState.TAG}")
                }
                isReady() && isOpenAdAvailable(openAdLoadTime) -> {
                    Logger.log(Level.DEBUG, Category.OpenAppAd, "Ad is already loaded")
                }
                else -> {
                    Logger.log(Level.DEBUG, Category.OpenAppAd, "open app ad requesting with:$openAppAdId")
                    Logger.log(Level.DEBUG, Category.OpenAppAd, "low ad id $openAppAdId")
                    // Start time of this request, read by openResponseTime when the Listener logs
                    // load, fail or timeout.
                    loadReqMillis = SystemClock.elapsedRealtime()
                    val manager = MCSplashAdManager.getInstance()
                    // Each request installs a fresh Listener on the shared singleton, so SDK
                    // events for this request reach this instance.
                    manager.setListener(Listener(this))
                    // The timeout is converted to an Int of milliseconds, for example 5000L to
                    // 5000; 0 or less leaves the manager's own fetch timeout unchanged.
                    if (loadAndShowTimeout > 0L) manager.setFetchTimeout(loadAndShowTimeout.toInt())
                    manager.load()
                }
            }
        }
        return this
    }

    fun showOpenAd(fromLoadAndShow: Boolean = false): Boolean {
        val activity = currentActivity?.get()
        // A container set with setOpenAdContainer wins while it is still alive; otherwise one is
        // taken from the current activity.
        val container = openAdContainer?.get() ?: activity.defaultOpenAdContainer()
        return showOpenAd(activity, container, fromLoadAndShow)
    }

    /**
     * Returns true when the ad was shown or a delayed show was scheduled, and false otherwise.
     * Each rejection made with fromLoadAndShow set also closes the welcome-back dialog, so it does
     * not wait out its countdown.
     */
    fun showOpenAd(activity: Activity?, container: ViewGroup?, fromLoadAndShow: Boolean = false): Boolean {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.log(Level.ERROR, Category.OpenAppAd, "Open App ad can't be loaded or shown on a non-main thread. Please call on the main thread.")
            // The reposted attempt runs later, but this call still reports false even if that
            // attempt shows the ad.
            mainHandler.post { showOpenAd(activity, container, fromLoadAndShow) }
            return false
        }
        if (OpenAppAdState.isAppOpenDisabled()) {
            Logger.log(Level.INFO, Category.OpenAppAd, "App Open disabled by class: ${OpenAppAdState.TAG}")
            return false
        }
        Logger.log(Level.INFO, Category.OpenAppAd, "App Open enabled by class: ${OpenAppAdState.TAG}")
        if (anyOtherAdShowing()) {
            Logger.log(Level.ERROR, Category.OpenAppAd, "can't show open ad any other is showing already")
            if (fromLoadAndShow) dismissWelcomeBackDialog()
            return false
        }
        if (!goingToShowOpenAd(activity, openAdRemote)) {
            Logger.log(Level.DEBUG, Category.OpenAppAd, "ad not available")
            if (fromLoadAndShow) dismissWelcomeBackDialog()
            return false
        }
        if (container == null) {
            Logger.log(Level.ERROR, Category.OpenAppAd, "can't show open ad as loading dialog isn't showing")
            if (fromLoadAndShow) dismissWelcomeBackDialog()
            return false
        }
        if (isInterAndOpenCappingActive()) {
            Logger.log(Level.DEBUG, Category.OpenAppAd, "open ad capping active")
            if (fromLoadAndShow) dismissWelcomeBackDialog()
            return false
        }

        val currentActivityName = activity?.javaClass?.name
        if (excludedActivities.isEmpty()) {
            Logger.log(
                Level.INFO,
                Category.OpenAppAd,
                "You can pass excluded array list of activities e.g:  OpenAppAd(this, ads ids ).setExcludedActivities(arrayListOf(HomeActivity::class.java))"
            )
        }
        Logger.log(Level.DEBUG, Category.OpenAppAd, "isShowingOpenAppAd: ${InterstitialState.isShowingOpenAppAd} isShowingInterAd: ${InterstitialState.isShowingInterAd}")
        Logger.log(Level.DEBUG, Category.OpenAppAd, "Will show ad open isOpenAdAvailable: ${isOpenAdAvailable(openAdLoadTime)} isSplashOpenAdAvailable: ${OpenAppAdForSplash.isReadyStatic()}")

        // The delay applies only to direct shows. The delayed call passes true, so it runs without
        // a second delay: with a 2000 ms delay, this returns true now and shows 2 s later.
        val delayMs = if (fromLoadAndShow) 0L else customAdShowDelay
        if (delayMs > 0L) {
            mainHandler.postDelayed({ showOpenAd(activity, container, true) }, delayMs)
            return true
        }

        return runCatching {
            Logger.log(Level.DEBUG, Category.OpenAppAd, "Default open ad will show")
            Logger.log(Level.INFO, Category.OpenAppAd, "current activity:$currentActivityName")
            // Set before show() so other ad checks see a full-screen ad as active, and reset if
            // show() throws; the Listener also sets it on display and clears it on hide.
            InterstitialState.isShowingOpenAppAd = true
            MCSplashAdManager.getInstance().show(activity, container)
            true
        }.getOrElse { error ->
            InterstitialState.isShowingOpenAppAd = false
            Logger.log(Level.ERROR, Category.OpenAppAd, "app open ad failed to show code:-1 msg:${error.message}", error)
            false
        }
    }

    /**
     * Comparing with true treats a null result as not ready.
     */
    fun isReady(): Boolean = MCSplashAdManager.getInstance().isReady == true

    /**
     * Unregisters both lifecycle hooks, destroys the shared manager and resets the shared load
     * time; afterwards no lifecycle event reaches this instance.
     */
    fun destroy() {
        runOnMain {
            loadingTimer?.cancel()
            dismissWelcomeBackDialog()
            application.unregisterActivityLifecycleCallbacks(this)
            ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
            MCSplashAdManager.getInstance().destroy()
            openAdLoadTime = 0L
            Logger.log(Level.DEBUG, Category.OpenAppAd, "Open app destroyed")
        }
    }

    internal fun isExcludedActivity(activity: Activity?): Boolean {
        // A null activity is never excluded.
        if (activity == null) return false
        return excludedActivities.any { it.name == activity.javaClass.name }
    }

    private fun register() {
        TalraRoAdGate.registerNetworkObserver(application)
        // Unregistering first means a repeated register does not add duplicate callbacks or
        // observers; failures from that step are ignored.
        runCatching {
            application.unregisterActivityLifecycleCallbacks(this)
            ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        }
        application.registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        if (openAppAdId.isBlank()) Logger.log(Level.ERROR, Category.OpenAppAd, "Open app id is blank") else Logger.log(Level.DEBUG, Category.OpenAppAd, "low ad id $openAppAdId")
        // With loadAndShowOnRuntime set, nothing is preloaded here, and the first load waits for a
        // return to the foreground.
        if (!loadAndShowOnRuntime) loadOpenAd("init") else Logger.log(Level.DEBUG, Category.OpenAppAd, "open app init preload skipped because loadAndShowOnRuntime=true")
    }

    /**
     * Shows the countdown dialog only when showLoadingDialog is on, no other ad is active and the
     * activity passes isActivityAlive; the timer then shows the ad once it is ready.
     */
    private fun waitForRequestResponse() {
        if (!showLoadingDialog) return
        if (anyOtherAdShowing()) {
            Logger.log(Level.INFO, Category.OpenAppAd, "can't show open ad loading dialog because another full screen ad is active")
            return
        }
        val activity = currentActivity?.get()
        if (!activity.isActivityAlive()) return
        dismissWelcomeBackDialog()
        welcomeBackDialog = WelcomeBackDialog(activity!!, customLayout) {
            dismissWelcomeBackDialog()
        }.also { dialog ->
            isOpenAdDialogShowing = true
            dialog.showDialog(loadAndShowTimeout)
        }
        loadingTimer?.cancel()
        // The timer runs at least 1000 ms and ticks every second. For example, a 500 ms timeout
        // becomes a 1000 ms timer.
        val timeoutMs = loadAndShowTimeout.coerceAtLeast(1000L)
        loadingTimer = object : CountDownTimer(timeoutMs, 1000L) {
            private val shownAt = SystemClock.elapsedRealtime()
            override fun onTick(millisUntilFinished: Long) {
                // Remaining whole seconds: 4300 ms left shows 4.
                welcomeBackDialog?.updateCounter(millisUntilFinished / 1000)
                // Keep the dialog visible for at least one second before showing the ad.
                val minimumDialogElapsed = SystemClock.elapsedRealtime() - shownAt >= 1000L
                // On a ready ad, the timer is cancelled first so onFinish does not later close the
                // dialog behind the ad.
                if (isReady() && minimumDialogElapsed) {
                    cancel()
                    showOpenAd(fromLoadAndShow = true)
                }
            }

            // Reached only when no ready ad was shown in time; the dialog is closed and the load
            // request is left running.
            override fun onFinish() {
                welcomeBackDialog?.allowDismiss()
                dismissWelcomeBackDialog()
            }
        }.start()
    }
    /**
     * The load starts first, and the dialog then waits for it; the dialog's timer shows the ad
     * once isReady turns true.
     */
    private fun loadAndShowOnRuntime() {
        if (anyOtherAdShowing()) {
            Logger.log(Level.INFO, Category.OpenAppAd, "can't load/show open app ad because another full screen ad is active")
            return
        }
        if (openAppAdId.isBlank()) {
            Logger.log(Level.ERROR, Category.OpenAppAd, "can't load/show open app ad because placement id is blank")
            return
        }
        loadOpenAd("runtime")
        waitForRequestResponse()
    }

    private fun isInterAndOpenCappingActive(): Boolean {
        // The shared capping is consulted only when this instance has a positive window; 0 turns
        // it off.
        if (adShowCappingForInterAndOpenAd <= 0L) return false
        return InterstitialState.isInterAndOpenAdShowCappingActive()
    }

    private fun isBackgroundCappingActive(): Boolean {
        if (movedToBackgroundAt <= 0L) return false
        // Example: with the 3000 ms cap, a stop at 10000 and a start at 12000 give 2000 < 3000, so
        // no ad is shown.
        return SystemClock.elapsedRealtime() - movedToBackgroundAt < adShowCappingFromBackground
    }

    private fun isFailedCappingActive(): Boolean =
        failedCappingUntil > 0L && SystemClock.elapsedRealtime() < failedCappingUntil

    private fun recordLoadFailed() {
        // Off unless both settings are positive. Example: with a cap of 3 and a time of 60000, the
        // third failure since the last success resets the count and blocks loads for 60 s.
        if (adFailedCap <= 0L || adFailedCappingTime <= 0L) return
        failedCount++
        if (failedCount >= adFailedCap) {
            failedCount = 0
            failedCappingUntil = SystemClock.elapsedRealtime() + adFailedCappingTime
            Logger.log(Level.DEBUG, Category.OpenAppAd, "open app failed capping enabled until=$failedCappingUntil")
        }
    }

    private fun dismissWelcomeBackDialog() {
        // The reference and the shared dialog flag are cleared even if dismiss throws.
        runCatching { welcomeBackDialog?.dismiss() }
        welcomeBackDialog = null
        isOpenAdDialogShowing = false
    }

    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /**
     * Runs on each return of the whole process to the foreground, not on each activity change.
     */
    override fun onStart(owner: LifecycleOwner) {
        TalraRoAdGate.registerNetworkObserver(application)
        if (fromInit) {
            fromInit = false
            return
        }
        if (isInterAndOpenCappingActive()) {
            Logger.log(Level.DEBUG, Category.OpenAppAd, "open ad capping active")
            return
        }
        if (isBackgroundCappingActive()) {
            Logger.log(Level.DEBUG, Category.OpenAppAd, "can't show ad due to capping from background of ${adShowCappingFromBackground / 1000} seconds")
            return
        }
        // A dialog left from an earlier load-and-show is closed before a new attempt.
        dismissWelcomeBackDialog()
        if (anyOtherAdShowing()) {
            Logger.log(Level.INFO, Category.OpenAppAd, "can't load/show open app ad because another full screen ad is active")
            return
        }
        if (openAppAdId.isBlank()) {
            Logger.log(Level.ERROR, Category.OpenAppAd, "can't load/show open app ad because placement id is blank")
            return
        }
        when {
            isReady() -> showOpenAd(fromLoadAndShow = false)
            loadAndShowOnRuntime -> loadAndShowOnRuntime()
            else -> loadOpenAd("foreground")
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        // Starts the background capping window measured in onStart.
        movedToBackgroundAt = SystemClock.elapsedRealtime()
        loadingTimer?.cancel()
        dismissWelcomeBackDialog()
        // In load-and-show mode, a reload on pause is skipped.
        if (reloadAdOnPause && !loadAndShowOnRuntime) loadOpenAd("pause")
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = WeakReference(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = WeakReference(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) {
        // Cleared only when the destroyed activity is the tracked one, so destroying an older
        // activity keeps the newer reference.
        if (currentActivity?.get() === activity) currentActivity = null
    }

    private fun openResponseTime(status: String): String {
        // Example: a request 2345 ms ago, an id ending in four characters X, and status load give
        // open_X_load_2.35 (with X as those characters).
        val elapsedSec = ((SystemClock.elapsedRealtime() - loadReqMillis).coerceAtLeast(0L) / 1000.0)
        return "open_${openAppAdId.takeLast(4)}_${status}_${"%.2f".format(elapsedSec)}"
    }

    /**
     * Holds a strong reference to its owner; every request installs a new Listener on the shared
     * manager.
     */
    private class Listener(private val owner: OpenAppAd) : MCSplashAdManagerListener {
        override fun onAdLoaded(adInfo: MCAdInfo?) {
            // Shared load time read by isOpenAdAvailable in loadOpenAd and showOpenAd.
            openAdLoadTime = SystemClock.elapsedRealtime()
            owner.failedCount = 0
            Logger.log(Level.DEBUG, Category.OpenAppAd, "open app ad loaded")
            Logger.log(Level.DEBUG, Category.OpenAppAd, "response time:${owner.openResponseTime("load")}")
        }

        override fun onAdLoadFailed(error: MCError?) {
            val talraroError = TalraRoError.from(error)
            Logger.log(Level.ERROR, Category.OpenAppAd, "open app ad failed code:${talraroError.code} msg:${talraroError.message}")
            Logger.log(Level.DEBUG, Category.OpenAppAd, "response time:${owner.openResponseTime("fail")}")
            Logger.log(Level.ERROR, Category.OpenAppAd, "open app ad failed=${talraroError.fullMessage}")
            // Counts toward failed-load capping and closes any waiting dialog, so the countdown
            // does not run to its end.
            owner.recordLoadFailed()
            openAdFailedCallback?.invoke(talraroError.fullMessage)
            owner.dismissWelcomeBackDialog()
        }

        override fun onAdLoadFinished() {
            Logger.log(Level.DEBUG, Category.OpenAppAd, "open app ad load finished")
        }

        override fun onAdDisplayed(adInfo: MCAdInfo?) {
            InterstitialState.isShowingOpenAppAd = true
            Logger.log(Level.DEBUG, Category.OpenAppAd, "app open ad show")
        }

        override fun onAdHidden(adInfo: MCAdInfo?) {
            InterstitialState.isShowingOpenAppAd = false
            // Starts the shared inter-and-open capping window with this instance's value.
            InterstitialState.activateInterAndOpenAdShowCapping(owner.adShowCappingForInterAndOpenAd)
            owner.openAdContainer?.get()?.removeAllViews()
            owner.dismissWelcomeBackDialog()
            // The shown ad is discarded and its load time cleared, so the next foreground event
            // needs a fresh load unless a reload on dismiss starts one now.
            MCSplashAdManager.getInstance().destroy()
            openAdLoadTime = 0L
            Logger.log(Level.DEBUG, Category.OpenAppAd, "app open ad dismissed")
            if (owner.reloadAdOnDismiss && !owner.loadAndShowOnRuntime) owner.loadOpenAd("dismiss")
        }

        override fun onAdClicked(adInfo: MCAdInfo?) {
            Logger.log(Level.DEBUG, Category.OpenAppAd, "app open ad clicked")
        }

        override fun onAdDisplayFailed(adInfo: MCAdInfo?, error: MCError?) {
            val talraroError = TalraRoError.from(error)
            // Clears the showing flag that showOpenAd set, since the ad never appeared.
            InterstitialState.isShowingOpenAppAd = false
            owner.dismissWelcomeBackDialog()
            MCSplashAdManager.getInstance().destroy()
            openAdLoadTime = 0L
            Logger.log(Level.ERROR, Category.OpenAppAd, "app open ad failed to show code:${talraroError.code} msg:${talraroError.message}")
        }

        override fun onAdRevenuePaid(adInfo: MCAdInfo?) {
            // Revenue events go to the caller's listener with the SDK's ad info.
            owner.onPaidEventListener?.invoke(adInfo)
            Logger.log(Level.DEBUG, Category.OpenAppAd, "open app ad paid event info=$adInfo")
        }

        /**
         * A timeout closes the dialog and calls the failure callback, but it does not count toward
         * failed-load capping.
         */
        override fun onAdLoadTimeout() {
            owner.dismissWelcomeBackDialog()
            Logger.log(Level.ERROR, Category.OpenAppAd, "open app ad failed code:-2 msg:Open app load timeout")
            Logger.log(Level.DEBUG, Category.OpenAppAd, "response time:${owner.openResponseTime("timeout")}")
            openAdFailedCallback?.invoke("Open app load timeout")
        }
    }
}
