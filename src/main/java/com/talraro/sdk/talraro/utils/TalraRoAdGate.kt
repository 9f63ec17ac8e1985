/*
 * Decides whether an ad format may load by combining connectivity from TalraRoConnectivityStatus,
 * the caller's remote config flag, the purchase state from TalraRoAds, a cached WebView check and
 * the activity's lifecycle state. checkWebViewEnabled should run once early with a context; until
 * it does, webViewEnabled stays true and canLoad does not block on WebView.
 */
package com.talraro.sdk.talraro.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.webkit.CookieManager
import com.talraro.sdk.talraro.TalraRoAds
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger

/**
 * Handles all validations before an ad load.
 */
object TalraRoAdGate {
    /**
     * Defaults to true; volatile so a value written by checkWebViewEnabled on one thread is seen
     * by canLoad on another.
     */
    @Volatile
    private var webViewEnabled: Boolean = true

    @Volatile
    private var checkedWebView: Boolean = false

    @JvmStatic
    fun checkWebViewEnabled(context: Context?) {
        if (context == null) return
        // The probe runs at most once, after the first non-null context; the flag is set before
        // probing, so a failed probe is not retried.
        if (checkedWebView) return
        checkedWebView = true
        webViewEnabled = try {
            // Both the system feature and a working CookieManager are required; getInstance throws
            // when no WebView provider can be loaded, and runCatching turns that into false.
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_WEBVIEW) && runCatching {
                CookieManager.getInstance()
                true
            }.getOrDefault(false)
        } catch (t: Throwable) {
            Logger.log(Category.GATE, Level.ERROR, "WebView unavailable", t)
            false
        }
        Logger.log(Category.GATE, Level.INFO,"Web View status get -> enabled:$webViewEnabled")
    }

    @JvmStatic
    fun isWebViewEnabled(): Boolean = webViewEnabled


    @JvmStatic
    fun registerNetworkObserver(context: Context?) {
        TalraRoConnectivityStatus.registerNetworkObserver(context)
    }


    /** Builds and logs full flow validation */
    @JvmStatic
    fun canLoad(
        context: Context?,
        remoteConfig: Boolean,
        activity: Activity?,
        screenName: String?, // Tag for logs
        format: String
    ): Boolean {

        val network = TalraRoConnectivityStatus.isConnected()
        // A finishing or destroyed activity blocks the load.
        val activityValid = activity == null || (!activity.isFinishing && !activity.isDestroyed)

        Logger.log(
            Category.GATE, Level.WARN,
            "$format validate: network available:$network remote enabled:$remoteConfig " +
                    "purchased:${TalraRoAds.isPurchase()} web view enabled:$webViewEnabled screen=$screenName"
        )

        // All five conditions must hold. Network availability comes from
        // TalraRoConnectivityStatus, so it is only as current as that source.
        val canLoad = network && remoteConfig && !TalraRoAds.isPurchase() && webViewEnabled && activityValid
        return canLoad
    }
}
