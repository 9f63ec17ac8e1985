/*
 * Loads and shows interstitial ads through TalraRoInterstitialAds for one activity, and turns the
 * SDK's TalraRoAdCallback events into optional lambdas. Every load and show first passes
 * TalraRoAdGate and shared InterstitialState flags: the show-capping windows, the presenting and
 * showing flags, and the single loading dialog. loadInterstitialAd and showInterstitialAd are the
 * base operations. The dialog variants show a LoadingAdDialog, wait on the main Handler, then
 * navigate and call showInterstitialAd. loadAdShowInterstitialAd races a CountDownTimer against a
 * load, and whichever finishes while the dialog is still up navigates and shows. A lifecycle
 * callback registered at construction clears isPause on resume; on pause or destroy it dismisses
 * the dialog and cancels the timer, which turns every pending step into a no-op.
 */
package com.talraro.sdk.talraro.intertesialAds

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.ads.OnPaidEventListener
import com.talraro.sdk.talraro.TalraRoAds
import com.talraro.sdk.talraro.callbacks.FullScreenAdListener
import com.talraro.sdk.talraro.callbacks.TalraRoAdCallback
import com.talraro.sdk.talraro.interstitial.TalraRoInterstitialAds
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.models.TalraRoError
import com.talraro.sdk.talraro.utils.TalraRoAdGate
import com.talraro.sdk.talraro.utils.TalraRoConnectivityStatus
import com.talraro.sdk.talraro.utils.InterstitialState
import com.talraro.sdk.talraro.utils.LoadingAdDialog
import com.mcsdk.core.api.MCAdInfo
import java.lang.ref.WeakReference

/**
 * The activity is held only through a WeakReference, so pending posts and the registered lifecycle
 * callbacks do not keep it reachable. screenName seeds both the caller name and the validation
 * screen name.
 */
class InterstitialAdUtils(activity: Activity?, private val screenName:String?) {
    private val activity: WeakReference<Activity?> =  WeakReference(activity)

    /**
     * Passed to TalraRoAdGate.canLoad on every load and show check. It starts as the constructor's
     * screenName until setAdValidationScreenName replaces it.
     */
    private var adValidationScreenName: String? = screenName
    private var adCallerName: String? = screenName
    /**
     * When true, the value is pushed to TalraRoInterstitialAds.setRescheduleEnabled, and
     * onAdHidden starts one follow-up load and then clears the flag. So each setReloadAd(true)
     * yields at most one reload after a dismissal.
     */
    private var reloadAd: Boolean = false
    /**
     * Set when the owning activity pauses or is destroyed and cleared on resume. Each delayed step
     * and load result checks it, so nothing navigates or shows while the screen is in the
     * background.
     */
    private var isPause = false
    /**
     * Key of the last request that actually reached TalraRoInterstitialAds.load. It is the default
     * key for showInterAd and isReady, read at the moment those are called.
     */
    private var lastLoadedAdsKey: String? = null
    /**
     * True from the moment a load is issued until its loaded or failed callback runs.
     */
    private var waitingForInitialLoad = false
    /**
     * Timeout for loadAdShowInterstitialAd. It is cancelled by a load result, by the pause and
     * destroy callbacks, and by its own onFinish.
     */
    private var loadAndShowTimer: CountDownTimer? = null


    /**
     * Setters return the same instance so configuration can be chained before a load or show call.
     */
    fun setAdCallerName(name: String): InterstitialAdUtils {
        adCallerName = name
        return this
    }

    /**
     * Never returns null: a missing name yields the placeholder plus a warning log, and a set name
     * yields an info log.
     */
    private fun getAdCallerName(): String {
        return (adCallerName?:"NO_CALLER_NAME_DEFINED").also {
            if (adCallerName == null) {
                Logger.log(Level.WARN, Category.FullScreenAd, "Ad caller Name not set")
            } else {
                Logger.log(Level.INFO, Category.FullScreenAd, "Ad caller Name $adCallerName")
            }
        }
    }

    fun setAdValidationScreenName(name: String): InterstitialAdUtils {
        adValidationScreenName = name
        return this
    }

    /**
     * Called from canLoad and canShow, so every gate check logs which screen name it used, or
     * warns that none was set.
     */
    private fun getAdValidationScreenName(): String {
        return (adValidationScreenName?:"NO_SCREEN_NAME_PROVIDED").also {
            if (adValidationScreenName == null) {
                Logger.log(Level.WARN, Category.FullScreenAd, "Ad validation screen Name not set")
            } else {
                Logger.log(Level.INFO, Category.FullScreenAd, "Ad validation screen Name $adValidationScreenName")
            }
        }
    }

    fun setReloadAd(value: Boolean): InterstitialAdUtils {
        reloadAd = value
        return this
    }

    /**
     * Writes the same reloadAd flag as setReloadAd; the two names are interchangeable.
     */
    fun setRescheduleAd(enabled: Boolean): InterstitialAdUtils {
        return setReloadAd(enabled)
    }

    private fun canReloadAd(): Boolean {
        return reloadAd
    }

    private var showAdDialog = false

    fun setShowDialog(value: Boolean): InterstitialAdUtils {
        showAdDialog = value
        return this
    }

    private fun canShowAdDialog(): Boolean {
        return showAdDialog
    }

// ==================== FLEXIBLE CALLBACK SYSTEM ====================

    fun loadInterstitialAd(

        adsKey: String,
        remoteConfig: Boolean,
        adAlreadyLoaded: (() -> Unit)? = null,
        adLoaded: (() -> Unit)? = null,
        adFaileds: (() -> Unit)? = null,
        adValidate: (() -> Unit)? = null,
        onPaidEventListener: OnPaidEventListener? = null,
        adType: InterstitialAdType = InterstitialAdType.DEFAULT_AD
    ): InterstitialAdUtils {
        // Off the main thread nothing starts and no callback fires, so a caller waiting on
        // adLoaded or adFaileds hears nothing.
        if (!ensureMainThread()) return this

        val currentActivity = activity.get()

        // When the gate refuses, only adValidate runs: no load is started and none of the other
        // callbacks fire.
        if (!canLoad(remoteConfig, adType)) {
            adValidate?.invoke()
            return this
        }

        // Readiness is asked for this key, but isLoading only by type. Whatever isLoading reports
        // for the type therefore also short-circuits a request for a different key, which then
        // gets adAlreadyLoaded instead of adLoaded.
        if (TalraRoInterstitialAds.isReady(adsKey, adType) ||
            TalraRoInterstitialAds.isLoading(adType)
        ) {
            Logger.log(
                Level.DEBUG,
                Category.FullScreenAd,
                "$adType full screen ad already loaded or processing load request"
            )
            adAlreadyLoaded?.invoke()
            return this
        }

        // The key is stored only when a real load starts, so the refused and short-circuited paths
        // leave lastLoadedAdsKey unchanged.
        lastLoadedAdsKey = adsKey
        waitingForInitialLoad = true
        // The reschedule flag is pushed before every load, so whatever setReloadAd holds at this
        // moment applies to this request.
        TalraRoInterstitialAds.setRescheduleEnabled(canReloadAd(), adType)

        TalraRoInterstitialAds.load(
            currentActivity,
            adsKey,
            object : TalraRoAdCallback() {
                override fun onAdLoaded(adInfo: MCAdInfo?) {
                    waitingForInitialLoad = false
                    adLoaded?.invoke()
                }

                override fun onAdLoadFailed(error: TalraRoError) {
                    waitingForInitialLoad = false
                    adFaileds?.invoke()
                }

                override fun onAdRevenuePaid(adInfo: MCAdInfo?) {
                    // Revenue is not forwarded to onPaidEventListener.
                }
            },
            adType
        )
        return this
    }

    fun showInterstitialAd(

        adsKey: String,
        remoteConfig: Boolean,
        adShowCapping: Long = 0,
        exitAdShowCapping: Long = 5000,
        fullScreenAdShow: (() -> Unit)? = null,
        fullScreenAdDismissed: (() -> Unit)? = null,
        fullScreenAdClicked: (() -> Unit)? = null,
        fullScreenAdFailedToShow: (() -> Unit)? = null,
        fullScreenAdNotAvailable: (() -> Unit)? = null,
        onPaidEventListener: OnPaidEventListener? = null,
        adType: InterstitialAdType = InterstitialAdType.DEFAULT_AD
    ): InterstitialAdUtils {
        if (!ensureMainThread()) return this
        // Two caps are checked before anything else: the shared interstitial/open-ad cap for every
        // type, and the exit cap only for EXIT_AD. Either one ends the call with
        // fullScreenAdNotAvailable.
        val isCappingActive = InterstitialState.isInterAndOpenAdShowCappingActive()
        val exitAdCappingActive = InterstitialState.isExitInterAdShowCappingActive() &&
                adType == InterstitialAdType.EXIT_AD
        if (isCappingActive || exitAdCappingActive) {
            // Lowers the presenting flag in case completeLoadAndShow already raised it for this
            // attempt.
            InterstitialState.setPresentingInterAd(false)
            fullScreenAdNotAvailable?.invoke()
            logForCapping(adType)
            return this
        }

        // Raised before the gate checks so InterstitialState shows a show in progress. Every
        // refusal path below lowers it again.
        InterstitialState.setPresentingInterAd(true)

        TalraRoInterstitialAds.setRescheduleEnabled(canReloadAd(), adType)

        // canShow also refuses while an interstitial or open-app ad is flagged as showing, so
        // overlapping shows end here with fullScreenAdNotAvailable.
        if (!canShow(remoteConfig, adType)) {
            InterstitialState.setPresentingInterAd(false)
            fullScreenAdNotAvailable?.invoke()
            return this
        }

        val shown = TalraRoInterstitialAds.show(
            activity.get(),
            adsKey,
            object : TalraRoAdCallback() {
                override fun onAdDisplayed(adInfo: MCAdInfo?) {
                    Logger.log(
                        Level.DEBUG,
                        Category.FullScreenAd,
                        "$adType full screen ad impression"
                    )
                    InterstitialState.setPresentingInterAd(false)
                    InterstitialState.setShowingInterAd(true)
                    // Capping windows start at impression, not at request. The shared window uses
                    // adShowCapping (0 by default), and only an EXIT_AD also starts the exit
                    // window from exitAdShowCapping (5000 by default).
                    InterstitialState.activateInterAndOpenAdShowCapping(adShowCapping)
                    if (adType == InterstitialAdType.EXIT_AD) {
                        InterstitialState.activateExitInterAdShowCapping(exitAdShowCapping)
                    }
                    fullScreenAdShow?.invoke()
                }

                // Both flags are cleared before fullScreenAdDismissed runs, so a show attempted
                // from inside that callback is not refused by canShow's showing check; the capping
                // windows still apply.
                override fun onAdHidden(adInfo: MCAdInfo?) {
                    InterstitialState.setPresentingInterAd(false)
                    InterstitialState.setShowingInterAd(false)
                    fullScreenAdDismissed?.invoke()

                    // reloadAd is cleared before reloading, so this follow-up load registers with
                    // rescheduling off. It reuses the same key, type and remoteConfig, with no
                    // callbacks attached.
                    if (canReloadAd()) {
                        setReloadAd(false)
                        loadInterstitialAd(
                            adsKey = adsKey,
                            remoteConfig = remoteConfig,
                            adType = adType
                        )
                    }
                }

                override fun onAdClicked(adInfo: MCAdInfo?) {
                    fullScreenAdClicked?.invoke()
                }

                // A failed display clears both flags and starts no capping window. It also does
                // not reload, even when reloadAd is set.
                override fun onAdDisplayFailed(
                    adInfo: MCAdInfo?,
                    error: TalraRoError
                ) {
                    InterstitialState.setPresentingInterAd(false)
                    InterstitialState.setShowingInterAd(false)
                    fullScreenAdFailedToShow?.invoke()
                }

                override fun onAdRevenuePaid(adInfo: MCAdInfo?) {
                    // Revenue is not forwarded to onPaidEventListener.
                }
            },
            adType
        )

        // When show returns false, the flags raised above are reset here and the caller gets
        // fullScreenAdNotAvailable.
        if (!shown) {
            InterstitialState.setPresentingInterAd(false)
            InterstitialState.setShowingInterAd(false)
            fullScreenAdNotAvailable?.invoke()
        }
        return this
    }

    @Suppress("LongMethod")
    fun showDialogBeforeInterstitialAd(

        adsKey: String,
        remoteConfig: Boolean,
        adShowCapping: Long = 0,
        exitAdShowCapping: Long = 5000,
        delays: Long? = null,
        readyToNavigate: () -> Unit,
        dialogBinding: ConstraintLayout? = null,
        dialogFullscreenEnable: Boolean = false,
        dialogTitle: String? = null,
        fullScreenAdShow: (() -> Unit)? = null,
        fullScreenAdDismissed: (() -> Unit)? = null,
        fullScreenAdFailedToShow: (() -> Unit)? = null,
        fullScreenAdNotAvailable: (() -> Unit)? = null,
        onPaidEventListener: OnPaidEventListener? = null,
        adType: InterstitialAdType = InterstitialAdType.DEFAULT_AD
    ): InterstitialAdUtils {
        if (!ensureMainThread()) return this

        // The dialog appears only when a load is possible and an ad of this type is ready.
        // Otherwise navigation and the show attempt happen at once, and showInterstitialAd reports
        // unavailability itself.
        if (canLoad(remoteConfig, adType) && TalraRoInterstitialAds.isReady(adType)) {
            // Readiness here is checked by type only, while showInterstitialAd is later given
            // adsKey. showLoadingDialog first dismisses any dialog already held in
            // InterstitialState.
            showLoadingDialog(dialogBinding, dialogFullscreenEnable, dialogTitle)

            // Pause and destroy dismiss the dialog. So if the screen left and came back before
            // this post runs, isDialogShowing is false and neither navigation nor the show
            // happens. With delays null the wait is 2000 ms.
            handler.postDelayed({
                if (!isPause && isDialogShowing()) {
                    dismissLoadingDialog()
                    readyToNavigate.invoke()
                    showInterstitialAd(
                        adsKey = adsKey,
                        remoteConfig = remoteConfig,
                        adShowCapping = adShowCapping,
                        exitAdShowCapping = exitAdShowCapping,
                        fullScreenAdShow = fullScreenAdShow,
                        fullScreenAdDismissed = fullScreenAdDismissed,
                        fullScreenAdFailedToShow = fullScreenAdFailedToShow,
                        fullScreenAdNotAvailable = fullScreenAdNotAvailable,
                        onPaidEventListener = onPaidEventListener,
                        adType = adType
                    )
                }
            }, delays ?: 2000)
        } else {
            // In these flows readyToNavigate always runs before showInterstitialAd, so the
            // caller's navigation starts first and the ad is requested afterwards.
            readyToNavigate.invoke()
            showInterstitialAd(
                adsKey = adsKey,
                remoteConfig = remoteConfig,
                adShowCapping = adShowCapping,
                exitAdShowCapping = exitAdShowCapping,
                fullScreenAdShow = fullScreenAdShow,
                fullScreenAdDismissed = fullScreenAdDismissed,
                fullScreenAdFailedToShow = fullScreenAdFailedToShow,
                fullScreenAdNotAvailable = fullScreenAdNotAvailable,
                onPaidEventListener = onPaidEventListener,
                adType = adType
            )
        }
        return this
    }

    /**
     * Unlike showDialogBeforeInterstitialAd, this variant takes no navigation callback. When no ad
     * of the type is ready, it reports fullScreenAdNotAvailable without attempting a show.
     */
    @Suppress("LongMethod")
    fun showDialogBeforeInterstitialAdIfLoaded(

        adsKey: String,
        remoteConfig: Boolean,
        adShowCapping: Long = 0,
        exitAdShowCapping: Long = 5000,
        delays: Long? = null,
        dialogBinding: ConstraintLayout? = null,
        dialogFullscreenEnable: Boolean = false,
        dialogTitle: String? = null,
        fullScreenAdShow: (() -> Unit)? = null,
        fullScreenAdDismissed: (() -> Unit)? = null,
        fullScreenAdFailedToShow: (() -> Unit)? = null,
        fullScreenAdNotAvailable: (() -> Unit)? = null,
        onPaidEventListener: OnPaidEventListener? = null,
        adType: InterstitialAdType = InterstitialAdType.DEFAULT_AD
    ): InterstitialAdUtils {
        if (!ensureMainThread()) return this

        if (canLoad(remoteConfig, adType) &&
            TalraRoInterstitialAds.isReady(adType)
        ) {
            showLoadingDialog(dialogBinding, dialogFullscreenEnable, dialogTitle)

            handler.postDelayed({
                if (!isPause && isDialogShowing()) {
                    dismissLoadingDialog()
                    showInterstitialAd(
                        adsKey = adsKey,
                        remoteConfig = remoteConfig,
                        adShowCapping = adShowCapping,
                        exitAdShowCapping = exitAdShowCapping,
                        fullScreenAdShow = fullScreenAdShow,
                        fullScreenAdDismissed = fullScreenAdDismissed,
                        fullScreenAdFailedToShow = fullScreenAdFailedToShow,
                        fullScreenAdNotAvailable = fullScreenAdNotAvailable,
                        onPaidEventListener = onPaidEventListener,
                        adType = adType
                    )
                }
            }, delays ?: 2000)
        } else {
            // showInterstitialAd is not called here, so neither the capping check nor any change
            // to the presenting flag happens.
            fullScreenAdNotAvailable?.invoke()
        }
        return this
    }

    /**
     * Same as showDialogBeforeInterstitialAdIfLoaded, except the caller's navigation runs on both
     * paths: after the dialog when an ad is ready, or right after fullScreenAdNotAvailable when
     * not.
     */
    @Suppress("LongMethod")
    fun showDialogBeforeInterstitialAdIfLoadedForActivity(

        adsKey: String,
        remoteConfig: Boolean,
        adShowCapping: Long = 0,
        exitAdShowCapping: Long = 5000,
        delays: Long? = null,
        dialogBinding: ConstraintLayout? = null,
        dialogFullscreenEnable: Boolean = false,
        dialogTitle: String? = null,
        readyToNavigate: () -> Unit,
        fullScreenAdShow: (() -> Unit)? = null,
        fullScreenAdDismissed: (() -> Unit)? = null,
        fullScreenAdFailedToShow: (() -> Unit)? = null,
        fullScreenAdNotAvailable: (() -> Unit)? = null,
        onPaidEventListener: OnPaidEventListener? = null,
        adType: InterstitialAdType = InterstitialAdType.DEFAULT_AD
    ): InterstitialAdUtils {
        if (!ensureMainThread()) return this

        if (canLoad(remoteConfig, adType) &&
            TalraRoInterstitialAds.isReady(adType)
        ) {
            showLoadingDialog(dialogBinding, dialogFullscreenEnable, dialogTitle)

            handler.postDelayed({
                if (!isPause && isDialogShowing()) {
                    dismissLoadingDialog()
                    readyToNavigate.invoke()
                    showInterstitialAd(
                        adsKey = adsKey,
                        remoteConfig = remoteConfig,
                        adShowCapping = adShowCapping,
                        exitAdShowCapping = exitAdShowCapping,
                        fullScreenAdShow = fullScreenAdShow,
                        fullScreenAdDismissed = fullScreenAdDismissed,
                        fullScreenAdFailedToShow = fullScreenAdFailedToShow,
                        fullScreenAdNotAvailable = fullScreenAdNotAvailable,
                        onPaidEventListener = onPaidEventListener,
                        adType = adType
                    )
                }
            }, delays ?: 2000)
        } else {
            // Here the unavailable callback runs before navigation, the reverse of the ready path,
            // where navigation runs before the show.
            fullScreenAdNotAvailable?.invoke()
            readyToNavigate.invoke()
        }
        return this
    }

    @Suppress("LongMethod")
    fun loadAdShowInterstitialAd(

        adsKey: String,
        remoteConfig: Boolean,
        loadingTimeout: Long = 10000,
        adShowCapping: Long = 0,
        exitAdShowCapping: Long = 5000,
        readyToNavigate: () -> Unit,
        dialogBinding: ConstraintLayout? = null,
        dialogFullscreenEnable: Boolean = false,
        dialogTitle: String? = null,
        adLoaded: (() -> Unit)? = null,
        adFailed: (() -> Unit)? = null,
        adValidate: (() -> Unit)? = null,
        fullScreenAdShow: (() -> Unit)? = null,
        fullScreenAdDismissed: (() -> Unit)? = null,
        fullScreenAdFailedToShow: (() -> Unit)? = null,
        fullScreenAdNotAvailable: (() -> Unit)? = null,
        onPaidEventListener: OnPaidEventListener? = null,
        adType: InterstitialAdType = InterstitialAdType.DEFAULT_AD
    ): InterstitialAdUtils {
        if (!ensureMainThread()) return this

        // When the gate refuses, no dialog is shown. If the screen is paused at that moment, the
        // caller is told nothing and does not navigate.
        if (!canLoad(remoteConfig, adType)) {
            if (!isPause) {
                readyToNavigate()
                adValidate?.invoke()
            }
            return this
        }

        // The dialog goes up before the ready check, so the fast path, the timer and the load
        // results can all use isDialogShowing as the sign that this flow is still live.
        showLoadingDialog(dialogBinding, dialogFullscreenEnable, dialogTitle)

        // Fast path when an ad of this type is already ready: it waits a fixed 1000 ms instead of
        // loading, and loadingTimeout plays no part.
        if (TalraRoInterstitialAds.isReady(adType)) {
            handler.postDelayed({
                if (!isPause && isDialogShowing()) {
                    dismissLoadingDialog()
                    readyToNavigate.invoke()
                    showInterstitialAd(
                        adsKey = adsKey,
                        remoteConfig = remoteConfig,
                        adShowCapping = adShowCapping,
                        exitAdShowCapping = exitAdShowCapping,
                        fullScreenAdShow = fullScreenAdShow,
                        fullScreenAdDismissed = fullScreenAdDismissed,
                        fullScreenAdFailedToShow = fullScreenAdFailedToShow,
                        fullScreenAdNotAvailable = fullScreenAdNotAvailable,
                        onPaidEventListener = onPaidEventListener,
                        adType = adType
                    )
                }
            }, 1000)
            return this
        }

        // The timer is armed before the load so an early result can cancel it. If the timer fires
        // first, it dismisses the dialog and attempts the show whatever the load state, and a
        // later load result then finds no dialog and does nothing. Example: with loadingTimeout
        // 10000 and a load finishing at 4000 ms, the show happens at 4 s. If the load is still
        // pending at 10 s, the flow ends then, and showInterstitialAd reports
        // fullScreenAdNotAvailable when nothing is ready.
        startLoadAndShowTimer(loadingTimeout) {
            if (!isPause && isDialogShowing()) {
                dismissLoadingDialog()
                readyToNavigate()
                showInterstitialAd(
                    adsKey = adsKey,
                    remoteConfig = remoteConfig,
                    adShowCapping = adShowCapping,
                    exitAdShowCapping = exitAdShowCapping,
                    fullScreenAdShow = fullScreenAdShow,
                    fullScreenAdDismissed = fullScreenAdDismissed,
                    fullScreenAdFailedToShow = fullScreenAdFailedToShow,
                    fullScreenAdNotAvailable = fullScreenAdNotAvailable,
                    onPaidEventListener = onPaidEventListener,
                    adType = adType
                )
            }
        }

        // adLoaded and adAlreadyLoaded both lead to completeLoadAndShow. If loadInterstitialAd
        // short-circuits because isLoading is true, the show is attempted at once, and
        // showInterstitialAd reports fullScreenAdNotAvailable when no ad of the type is ready yet.
        loadInterstitialAd(
            adsKey = adsKey,
            remoteConfig = remoteConfig,
            adLoaded = {
                completeLoadAndShow(
                    adLoaded = adLoaded,
                    readyToNavigate = readyToNavigate,
                    adsKey = adsKey,
                    remoteConfig = remoteConfig,
                    adShowCapping = adShowCapping,
                    exitAdShowCapping = exitAdShowCapping,
                    fullScreenAdShow = fullScreenAdShow,
                    fullScreenAdDismissed = fullScreenAdDismissed,
                    fullScreenAdFailedToShow = fullScreenAdFailedToShow,
                    fullScreenAdNotAvailable = fullScreenAdNotAvailable,
                    onPaidEventListener = onPaidEventListener,
                    adType = adType
                )
            },
            adAlreadyLoaded = {
                completeLoadAndShow(
                    adLoaded = adLoaded,
                    readyToNavigate = readyToNavigate,
                    adsKey = adsKey,
                    remoteConfig = remoteConfig,
                    adShowCapping = adShowCapping,
                    exitAdShowCapping = exitAdShowCapping,
                    fullScreenAdShow = fullScreenAdShow,
                    fullScreenAdDismissed = fullScreenAdDismissed,
                    fullScreenAdFailedToShow = fullScreenAdFailedToShow,
                    fullScreenAdNotAvailable = fullScreenAdNotAvailable,
                    onPaidEventListener = onPaidEventListener,
                    adType = adType
                )
            },
            adFaileds = {
                loadAndShowTimer?.cancel()
                if (!isPause) {
                    // When paused, onActivityPaused has already dismissed the dialog and cancelled
                    // the timer. Nothing is reported, and the caller does not navigate from this
                    // failure.
                    dismissLoadingDialog()
                    adFailed?.invoke()
                    readyToNavigate()
                }
            },
            adValidate = {
                loadAndShowTimer?.cancel()
                if (!isPause) {
                    // Reached when loadInterstitialAd's own gate check refuses, which needs the
                    // gate's answer to have changed since the check at the top of this method.
                    dismissLoadingDialog()
                    adValidate?.invoke()
                    readyToNavigate()
                }
            },
            onPaidEventListener = onPaidEventListener,
            adType = adType
        )

        return this
    }

    @Suppress("LongMethod")
    fun loadAdShowInterstitialAdIfAlreadyInProgress(

        adsKey: String,
        remoteConfig: Boolean,
        loadingTimeout: Long = 10000,
        adShowCapping: Long = 0,
        exitAdShowCapping: Long = 5000,
        readyToNavigate: () -> Unit,
        dialogBinding: ConstraintLayout? = null,
        dialogFullscreenEnable: Boolean = false,
        dialogTitle: String? = null,
        adLoaded: (() -> Unit)? = null,
        adFailed: (() -> Unit)? = null,
        adValidate: (() -> Unit)? = null,
        fullScreenAdShow: (() -> Unit)? = null,
        fullScreenAdDismissed: (() -> Unit)? = null,
        fullScreenAdFailedToShow: (() -> Unit)? = null,
        fullScreenAdNotAvailable: (() -> Unit)? = null,
        onPaidEventListener: OnPaidEventListener? = null,
        adType: InterstitialAdType = InterstitialAdType.DEFAULT_AD
    ): InterstitialAdUtils {
        // Delegates with identical arguments, so both names behave the same, including treating a
        // short-circuited load as finished.
        return loadAdShowInterstitialAd(
            adsKey = adsKey,
            remoteConfig = remoteConfig,
            loadingTimeout = loadingTimeout,
            adShowCapping = adShowCapping,
            exitAdShowCapping = exitAdShowCapping,
            readyToNavigate = readyToNavigate,
            dialogBinding = dialogBinding,
            dialogFullscreenEnable = dialogFullscreenEnable,
            dialogTitle = dialogTitle,
            adLoaded = adLoaded,
            adFailed = adFailed,
            adValidate = adValidate,
            fullScreenAdShow = fullScreenAdShow,
            fullScreenAdDismissed = fullScreenAdDismissed,
            fullScreenAdFailedToShow = fullScreenAdFailedToShow,
            fullScreenAdNotAvailable = fullScreenAdNotAvailable,
            onPaidEventListener = onPaidEventListener,
            adType = adType
        )
    }

// ==================== CONVENIENCE WRAPPERS ====================

    fun loadInterAd(
        adsKey: String?,
        remoteConfig: Boolean,
        listener: FullScreenAdListener?
    ): InterstitialAdUtils {
        // A null key becomes an empty string. A fresh load and a short-circuited one both report
        // onLoaded, and a gate refusal reports onFailed with the validation message.
        return loadInterstitialAd(
            adsKey = adsKey.orEmpty(),
            remoteConfig = remoteConfig,
            adLoaded = { listener?.onLoaded() },
            adAlreadyLoaded = { listener?.onLoaded() },
            adFaileds = { listener?.onFailed("Interstitial load failed") },
            adValidate = { listener?.onFailed("Remote config disabled, network unavailable, purchased, or activity invalid") }
        )
    }

    fun showInterAd(
        adsKey: String? = lastLoadedAdsKey,
        listener: FullScreenAdListener?
    ): Boolean {
        // shown becomes true only if onAdDisplayed runs before showInterstitialAd returns. An
        // impression reported later still reaches the listener but leaves the returned value
        // false. remoteConfig is always passed as true here.
        var shown = false
        showInterstitialAd(
            adsKey = adsKey.orEmpty(),
            remoteConfig = true,
            fullScreenAdShow = {
                shown = true
                listener?.onShow()
            },
            fullScreenAdDismissed = { listener?.onDismiss() },
            fullScreenAdClicked = { listener?.onClick() },
            fullScreenAdFailedToShow = { listener?.onFailed("Interstitial failed to show") },
            fullScreenAdNotAvailable = { listener?.onFailed("Interstitial not available") }
        )
        return shown
    }

    fun isReady(adsKey: String? = lastLoadedAdsKey): Boolean {
        // Checks only DEFAULT_AD; the key may be null when nothing has been loaded through this
        // instance.
        return TalraRoInterstitialAds.isReady(adsKey, InterstitialAdType.DEFAULT_AD)
    }

    fun destroy() {
        // This destroys every interstitial held by TalraRoInterstitialAds, not just this
        // instance's key or type.
        TalraRoInterstitialAds.destroyAll()
    }

// ==================== INTERNAL HELPERS ====================

    private fun completeLoadAndShow(
        adLoaded: (() -> Unit)?,
        readyToNavigate: () -> Unit,
        adsKey: String,
        remoteConfig: Boolean,
        adShowCapping: Long,
        exitAdShowCapping: Long,
        fullScreenAdShow: (() -> Unit)?,
        fullScreenAdDismissed: (() -> Unit)?,
        fullScreenAdFailedToShow: (() -> Unit)?,
        fullScreenAdNotAvailable: (() -> Unit)?,
        onPaidEventListener: OnPaidEventListener?,
        adType: InterstitialAdType
    ) {
        // The timer is cancelled first so it cannot start a second show. The dialog check then
        // stops a late result from acting after the timer path or a pause has already dismissed
        // the dialog.
        loadAndShowTimer?.cancel()
        if (!isPause && isDialogShowing()) {
            // Raised before the dialog is dismissed and navigation runs, so the ad counts as
            // presenting during navigation. showInterstitialAd lowers the flag on each refusal
            // path and when the ad is displayed.
            InterstitialState.setPresentingInterAd(true)
            dismissLoadingDialog()
            adLoaded?.invoke()
            readyToNavigate.invoke()
            showInterstitialAd(
                adsKey = adsKey,
                remoteConfig = remoteConfig,
                adShowCapping = adShowCapping,
                exitAdShowCapping = exitAdShowCapping,
                fullScreenAdShow = fullScreenAdShow,
                fullScreenAdDismissed = fullScreenAdDismissed,
                fullScreenAdFailedToShow = fullScreenAdFailedToShow,
                fullScreenAdNotAvailable = fullScreenAdNotAvailable,
                onPaidEventListener = onPaidEventListener,
                adType = adType
            )
        }
    }

    /**
     * The decision comes entirely from TalraRoAdGate.canLoad with the screen name and a type
     * label. The connectivity, remoteConfig and purchase values are only logged when it refuses
     * and do not affect the result.
     */
    private fun canLoad(
        remoteConfig: Boolean,
        adType: InterstitialAdType
    ): Boolean {
        val currentActivity = activity.get()
        val canLoad = TalraRoAdGate.canLoad(
            currentActivity,
            remoteConfig,
            currentActivity,
            getAdValidationScreenName(),
            "$adType Interstitial"
        )
        if (!canLoad) {
            Logger.log(
                Level.DEBUG,
                Category.FullScreenAd,
                "can't load $adType full screen ad " +
                        "network connected:${TalraRoConnectivityStatus.isConnected()} " +
                        "remote:$remoteConfig purchased:${TalraRoAds.isPurchase()}"
            )
        }
        return canLoad
    }

    /**
     * Refuses outright while an interstitial or open-app ad is flagged as showing. Otherwise it
     * needs the same gate as loading, under a separate label, plus an ad ready for the type; the
     * key is not consulted.
     */
    private fun canShow(
        remoteConfig: Boolean,
        adType: InterstitialAdType
    ): Boolean {
        val currentActivity = activity.get()
        if (InterstitialState.isShowingInterAd() || InterstitialState.isShowingOpenAppAd()) {
            return false
        }
        return TalraRoAdGate.canLoad(
            currentActivity,
            remoteConfig,
            currentActivity,
            getAdValidationScreenName(),
            "$adType InterstitialShow"
        ) && TalraRoInterstitialAds.isReady(adType)
    }

    private fun ensureMainThread(): Boolean {
        // Compares the current thread's Looper with the main one; a thread without a Looper yields
        // null and is treated as off the main thread.
        val isMain = Looper.myLooper() == Looper.getMainLooper()
        if (!isMain) {
            Logger.log(
                Level.ERROR,
                Category.FullScreenAd,
                "Full screen ad can't be loaded or shown on a non-main thread. Please call on the main thread."
            )
        }
        return isMain
    }

    /**
     * Any dialog already held is dismissed first, even when the activity is gone and no new one is
     * created. In that case isDialogShowing stays false, so the delayed steps that require it do
     * not run.
     */
    private fun showLoadingDialog(
        loadingDialogViews: ConstraintLayout?,
        isFullscreenLoadingDialog: Boolean,
        loadingDialogTitle: String?
    ) {
        dismissLoadingDialog()
        val currentActivity = activity.get() ?: return
        if (currentActivity.isFinishing || currentActivity.isDestroyed) return

        // The dialog lives in shared InterstitialState, so every instance of this class queries
        // and dismisses the same one, not only the instance that created it.
        InterstitialState.setLoadingAdDialog(
            WeakReference(
                LoadingAdDialog(
                    currentActivity,
                    loadingDialogViews,
                    isFullscreenLoadingDialog,
                    loadingDialogTitle
                )
            )
        )
        InterstitialState.getLoadingAdDialog()?.get()?.show()
    }

    private fun dismissLoadingDialog() {
        // With no dialog held, the null-safe calls do nothing; the slot is cleared either way,
        // which is what makes isDialogShowing false for pending steps.
        InterstitialState.getLoadingAdDialog()?.get()?.dismiss()
        InterstitialState.setLoadingAdDialog(null)
    }

    private fun isDialogShowing(): Boolean {
        // False when no dialog is held or its reference has been cleared. Each delayed step and
        // load result uses this as the shared signal that its flow is still live.
        return InterstitialState.getLoadingAdDialog()?.get()?.isShowing == true
    }

    /**
     * onTick does nothing, so only onFinish, after duration ms, has any effect.
     */
    private fun startLoadAndShowTimer(duration: Long, onCompleted: () -> Unit) {
        loadAndShowTimer = object : CountDownTimer(duration, 1000) {
            override fun onTick(millisUntilFinished: Long) = Unit
            override fun onFinish() {
                loadAndShowTimer?.cancel()
                onCompleted()
            }
        }
        loadAndShowTimer?.start()
    }

    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
    /**
     * Delayed steps are posted to the main looper, on the thread ensureMainThread requires. Stale
     * posts are stopped only by the isPause and dialog checks inside them.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Initializers and init blocks run in declaration order. lifecycleCallbacks and handler are
     * declared above, so the assignment made by activityLifecycleObserver is not overwritten by a
     * later initializer. activity here is the constructor parameter, not the WeakReference.
     */
    init {
        activity?.applicationContext?.let { TalraRoAdGate.registerNetworkObserver(it) }
        activityLifecycleObserver()
    }

    /**
     * Registers on the Application, so callbacks arrive for every activity, and each handler
     * ignores all but the held one. With a null activity nothing is registered and isPause never
     * changes.
     */
    private fun activityLifecycleObserver() {
        val owner = activity.get() ?: return
        lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            // Resuming only clears the flag; flows stopped by the pause are not restarted.
            override fun onActivityResumed(activity: Activity) {
                if (this@InterstitialAdUtils.activity.get() == activity) isPause = false
            }

            // Dismissing the dialog, not just setting isPause, is what keeps a pending post or
            // load result from acting after a later resume, since those also need the dialog to be
            // showing.
            override fun onActivityPaused(activity: Activity) {
                if (this@InterstitialAdUtils.activity.get() == activity) {
                    dismissLoadingDialog()
                    loadAndShowTimer?.cancel()
                    isPause = true
                }
            }

            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            // Does the same cleanup as onActivityPaused, then unregisters this callback so it
            // stops receiving events once its activity is gone.
            override fun onActivityDestroyed(activity: Activity) {
                if (this@InterstitialAdUtils.activity.get() == activity) {
                    dismissLoadingDialog()
                    loadAndShowTimer?.cancel()
                    isPause = true
                    lifecycleCallbacks?.let {
                        activity.application.unregisterActivityLifecycleCallbacks(it)
                    }
                }
            }
        }
        owner.application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    companion object{
        private fun logForCapping(adType: InterstitialAdType) {
            Logger.log(
                Level.DEBUG,
                Category.FullScreenAd,
                "$adType full screen ad capping active"
            )
        }

        /**
         * Combines readiness by type with the same caps showInterstitialAd checks and the purchase
         * flag. It does not consult TalraRoAdGate or whether another ad is currently showing.
         */
        fun isAdAvailable(adType: InterstitialAdType): Boolean {
            val isCappingActive = InterstitialState.isInterAndOpenAdShowCappingActive()
            val isExitAdCappingActive = InterstitialState.isExitInterAdShowCappingActive()
            return  TalraRoInterstitialAds.isReady(adType)
                    &&
                    !isCappingActive
                            &&
                    !(adType == InterstitialAdType.EXIT_AD && isExitAdCappingActive)
                            &&
                        !TalraRoAds.isPurchase()
        }

        /**
         * Reports only the shared interstitial/open-ad cap, not the exit-ad cap.
         */
        fun isCapEnabled(): Boolean {
            return InterstitialState.isInterAndOpenAdShowCappingActive()
        }
    }
}
