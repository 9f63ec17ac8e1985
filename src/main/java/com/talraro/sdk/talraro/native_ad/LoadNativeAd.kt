/*
 * Loads or shows one native ad into a weakly held container and reports the outcome to a
 * NativeListener. A blocked gate logs why, clears the cached natives and tells the listener to
 * hide. A ready ad for this type and id is shown at once, and a load already running is reported
 * as a failure. Otherwise a load is started whose callback forwards the loaded, impression, click
 * and failure events with response-time logs, and passes revenue to onPaidEventListener.
 */
package com.talraro.sdk.talraro.native_ad

import android.app.Application
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import com.talraro.sdk.talraro.TalraRoAds
import com.talraro.sdk.talraro.callbacks.TalraRoNativeCallback
import com.talraro.sdk.talraro.callbacks.NativeListener
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.models.TalraRoError
import com.talraro.sdk.talraro.nativead.TalraRoNativeAds
import com.talraro.sdk.talraro.utils.TalraRoAdGate
import com.talraro.sdk.talraro.utils.TalraRoConnectivityStatus
import com.mcsdk.core.api.MCAdInfo
import com.mcsdk.core.api.MCNativeAdView
import java.lang.ref.WeakReference

class LoadNativeAd(

    val application: WeakReference<Application>,
    private val nativeAdId: String,
    val remoteConfig: Boolean,
    val frameLayout: WeakReference<ViewGroup>,
    val adType: NativeAdType,
    private val nativeAdModel: NativeAdModel? = null,
    private val onPaidEventListener: ((MCAdInfo?) -> Unit)? = null
) {
    fun loadNativeAd(nativeListener: NativeListener) {
        // If the Application has been collected, the method returns without calling the listener
        // at all.
        val app = application.get() ?: return

        // Read before the gate only so the block message can report it.
        val hasWeb = TalraRoAdGate.isWebViewEnabled()

        if (!TalraRoAdGate.canLoad(app, remoteConfig, null, null, "Native")) {
            adValidate(hasWeb,nativeListener)
            return
        }

        if (TalraRoNativeAds.isReady(adType,nativeAdId)) {
            Logger.log(
                Level.DEBUG,
                Category.NativeAd,
                "${typeName(adType)} Native already pre cached"
            )
            // The container may already be collected here, and the listener gets whatever show
            // returns.
            val nativeAdView = TalraRoNativeAds.show(frameLayout.get(), nativeAdModel, adType)
            nativeListener.nativeAdLoaded(nativeAdView)
            return
        }else{

            // A second request for the same type and id starts no load and is told so. Only the
            // first caller's listener hears the result.
            if (TalraRoNativeAds.isLoading(adType,nativeAdId)) {
                // This uses the raw enum name, not the typeName label.
                Logger.log(Level.DEBUG, Category.NativeAd, "${adType.name} Native Already loading Ad")
                nativeListener.nativeAdFailed("${adType.name} Native Already loading Ad")

                return
            }
        }

        Logger.log(Level.DEBUG, Category.NativeAd,"native ad requesting with:$nativeAdId")

        // Monotonic clock, so wall-clock changes during the request cannot distort the response
        // time.
        val loadReqMillis = SystemClock.elapsedRealtime()
        TalraRoNativeAds.load(
            context = app,
            container = frameLayout.get(),
            placementId = nativeAdId,
            adType = adType,
            nativeAdModel = nativeAdModel,
            callback = object : TalraRoNativeCallback() {
                override fun onAdLoaded(nativeAdView: MCNativeAdView?, mcAdInfo: MCAdInfo?) {
                    //Native Ad response time
                    val responseTime =
                        nativeResponseTime(loadReqMillis, nativeAdId, "load")
                    Logger.log(
                        Level.DEBUG,
                        Category.NativeAd,
                        "response time:$responseTime"
                    )

                    Logger.log(
                        Level.DEBUG,
                        Category.NativeAd,
                        "${typeName(adType)} Native Loaded"
                    )
                    Logger.log(Level.DEBUG, Category.NativeAd,"Native Ad loaded")
                    // The container is made visible only on a successful load, and only if it is
                    // still reachable.
                    frameLayout.get()?.visibility = View.VISIBLE
                    nativeListener.nativeAdLoaded(nativeAdView)

                }

                override fun onAdDisplayed(adInfo: MCAdInfo?) {
                    Logger.log(Level.DEBUG, Category.NativeAd,"Native Ad impression")
                    nativeListener.nativeAdImpression()
                }

                override fun onAdClicked(adInfo: MCAdInfo?) {
                    Logger.log(Level.DEBUG, Category.NativeAd,"Native Ad clicked")
                    nativeListener.nativeAdClicked()

                }

                override fun onAdLoadFailed(error: TalraRoError) {
                    //Native Ad response time
                    val responseTime =
                        nativeResponseTime(loadReqMillis, nativeAdId, "fail")
                    Logger.log(
                        Level.ERROR,
                        Category.NativeAd,
                        "${typeName(adType)} Native Ad failed: ${error.message}"
                    )
                    Logger.log(Level.DEBUG, Category.NativeAd,"response time:$responseTime")

                    // The listener gets fullMessage, while the log above records only message.
                    nativeListener.nativeAdFailed(error.fullMessage)
                }

                override fun onAdRevenuePaid(mcAdInfo: MCAdInfo?) {
                    // Revenue is forwarded without logging, and it is dropped when no listener was
                    // supplied.
                    onPaidEventListener?.invoke(mcAdInfo)
                }
            }
        )
    }

    private fun adValidate(hasWeb: Boolean , nativeListener: NativeListener){
        val msg = buildString {
            append("can't load native ad")
            append(" network available:"); append(TalraRoConnectivityStatus.isConnected())
            append(" remote enabled:"); append(remoteConfig)
            append(" purchased:"); append(TalraRoAds.isPurchase())
            append(" web view enabled:"); append(hasWeb)
        }
        Logger.log(Level.DEBUG, Category.NativeAd, msg)
        // Called with no type or id, so this is not scoped to the request that was blocked.
        TalraRoNativeAds.clearAll()
        // The fixed "hideAll" string is the only signal the listener gets for a blocked load.
        nativeListener.nativeAdValidate("hideAll")
    }


    private fun typeName(type: NativeAdType): String {
        // The when is exhaustive over the enum, so a new NativeAdType constant needs a branch here
        // before this compiles.
        return when (type) {
            NativeAdType.DEFAULT_AD -> "Default"
            NativeAdType.PRE_CACHE_AD -> "Pre-Cache"
            NativeAdType.EXIT_SCREEN_AD -> "Exit"
        }
    }

    private fun nativeResponseTime(
        requestStartMs: Long,
        nativeId: String,
        reason: String  // "load" or "fail"
    ): String {
        // Elapsed time in seconds with 2 decimals
        val elapsed = (SystemClock.elapsedRealtime() - requestStartMs).coerceAtLeast(0L)
        // For example, 1234 ms gives "1.23". The format uses the default locale, so the decimal
        // separator can be a comma.
        val responseSec = "%.2f".format(elapsed / 1000.0)

        val last4 = nativeId.takeLast(4)
        // For example, id "abc12345", reason "load" and 1234 ms give "native_2345_load_1.23". An
        // id shorter than four characters is used whole.
        return "native_${last4}_${reason}_${responseSec}"
    }

}
