/*
 * Decides whether an open app ad may load or show. Small checks cover activity liveness, the
 * default container, load age and whether another full screen ad is up. canLoadORShowAd combines
 * them with remote, network, purchase and web view state, and goingToShowOpenAd adds the ad's own
 * readiness.
 */
package com.talraro.sdk.talraro.open_app_ad

import android.app.Activity
import android.os.SystemClock
import android.view.ViewGroup
import com.talraro.sdk.talraro.TalraRoAds
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.utils.TalraRoAdGate
import com.talraro.sdk.talraro.utils.TalraRoConnectivityStatus
import com.talraro.sdk.talraro.utils.InterstitialState

var isOpenAdDialogShowing: Boolean = false

fun anyOtherAdShowing(): Boolean {
    return InterstitialState.isShowingOpenAppAd() || InterstitialState.isShowingInterAd() || InterstitialState.isPresentingInterAd()
}

fun Activity?.isActivityAlive(): Boolean =
    this != null && !this.isFinishing && !this.isDestroyed

fun Activity?.defaultOpenAdContainer(): ViewGroup? =
    this?.findViewById(android.R.id.content)

fun isOpenAdAvailable(loadTime: Long): Boolean {
    // A load time of zero or less means no load has happened, so the ad counts as unavailable.
    if (loadTime <= 0L) return false
    // A loaded open ad stays usable for four hours.
    val fourHoursMillis: Long = 14400000
    // Suppose the ad loaded at 1,000 ms of elapsed realtime and is checked at 14,401,000 ms. The
    // age is then exactly 14,400,000, which is not below the limit, so the ad is stale.
    val elapsedSinceLoad: Long = SystemClock.elapsedRealtime() - loadTime
    return elapsedSinceLoad < fourHoursMillis
}

fun OpenAppAd.canLoadORShowAd(activity: Activity?, remoteValue: Boolean): Boolean {
    val network = TalraRoConnectivityStatus.isConnected()
    // A null activity is treated as alive, so only the other checks decide.
    val alive = activity == null || activity.isActivityAlive()
    val excluded = this.isExcludedActivity(activity)
    val webViewEnabled = TalraRoAdGate.isWebViewEnabled()
    val ok =
        network &&
                remoteValue &&
                !TalraRoAds.isPurchase() &&
                webViewEnabled &&
                OpenAppAdState.isOpenAppEnabled &&
                alive &&
                !excluded &&
                !anyOtherAdShowing()
    if (!ok) Logger.log(
        Category.OpenAppAd,
        Level.DEBUG,
        "loadAppOpenFail : remote enabled:$remoteValue network: $network purchased:${TalraRoAds.isPurchase()} web view enabled:${webViewEnabled} activity alive:${alive} excluded:${excluded} open enabled:${OpenAppAdState.isOpenAppEnabled}"
    )
    return ok
}

fun OpenAppAd.goingToShowOpenAd(activity: Activity?, remoteValue: Boolean): Boolean {
    // Readiness is asked only after every gate passes, since && stops at the first false.
    return canLoadORShowAd(activity, remoteValue) && this.isReady()
}
