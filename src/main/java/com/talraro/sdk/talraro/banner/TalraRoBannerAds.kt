/*
 * Loads banner ads from the MC SDK into containers the caller supplies and keeps at most one ad
 * view per container in a map. load checks its inputs, destroys any view already tracked for the
 * container, then builds a new MCAdView with size, listener, revenue hook and sizes converted to
 * pixels. It then attaches the view, records it and starts loading. destroy detaches and releases
 * a tracked view. Listener passes SDK events on to the optional callback and converts SDK errors
 * into TalraRoError.
 */
package com.talraro.sdk.talraro.banner

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.talraro.sdk.talraro.callbacks.TalraRoBannerCallback
import com.talraro.sdk.talraro.models.TalraRoError
import com.mcsdk.banner.api.MCAdView
import com.mcsdk.banner.api.MCAdViewAdListener
import com.mcsdk.banner.api.MCBannerSize
import com.mcsdk.core.api.MCAdInfo
import com.mcsdk.core.api.MCError
import com.mcsdk.core.api.MCSDKUtil

object TalraRoBannerAds {

    /**
     * Keyed by container. Only load adds entries and only destroy removes them, so a view stays
     * referenced here until destroy is called for its container.
     */
    private val views = mutableMapOf<ViewGroup, MCAdView>()

    @JvmStatic
    fun load(
        context: Context?,
        container: ViewGroup?,
        placementId: String?,
        size: Size = Size.BANNER,
        widthDp: Int = size.defaultWidthDp,
        heightDp: Int = size.defaultHeightDp,
        callback: TalraRoBannerCallback? = null,
        onPaidEventListener: ((MCAdInfo) -> Unit)? = null,
        extraParameter: Map<String, String>? = null,
        loadExtraParameter: Map<String, Any>? = null
    ): MCAdView? {
        // A blank placement id counts as missing. On bad input the container is left untouched and
        // the failure is reported with code -1.
        if (context == null || container == null || placementId.isNullOrBlank()) {
            callback?.onAdLoadFailed(TalraRoError(-1, "Context, container, or placement id missing"))
            return null
        }

        // Only one banner per container: drop the previous one first
        destroy(container)

        val adView = MCAdView(context, placementId).apply {
            bannerSize = size.sdkSize
            listener = Listener(callback)
            // Each revenue event goes to both the callback and the separate lambda; either may be
            // null.
            setRevenueListener { impression ->
                callback?.onAdRevenuePaid(impression)
                onPaidEventListener?.invoke(impression)
            }

            val loadExtras = HashMap<String, Any>()

            // Caller entries are copied first, so the key_width and key_height values set below
            // overwrite any same-named keys the caller passed.
            if (loadExtraParameter != null) {
                loadExtras.putAll(loadExtraParameter)
            }

            // Sizes are given in dp and converted to pixels here; with the BANNER defaults that is
            // 320 by 50 dp.
            loadExtras["key_width"] = MCSDKUtil.dpToPx(context, widthDp)
            loadExtras["key_height"] = MCSDKUtil.dpToPx(context, heightDp)
            this.loadExtraParameter = loadExtras

            // Applied only when non-empty, as a copied HashMap.
            if (!extraParameter.isNullOrEmpty()) {
                this.extraParameter = HashMap(extraParameter)
            }
            visibility = View.VISIBLE
        }

        // Clears every child, including views this object did not create.
        container.removeAllViews()
        container.addView(
            adView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                container.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        // Recorded before loadAd so that destroy can find the view even while loading is still in
        // progress.
        views[container] = adView

        adView.loadAd()
        return adView
    }

    @JvmStatic
    fun destroy(container: ViewGroup?) {
        // Returns quietly when the container is null or not tracked.
        val adView = views.remove(container) ?: return
        (adView.parent as? ViewGroup)?.removeView(adView)
        adView.destroy()
    }

    /**
     * Maps each SDK event one-to-one onto the callback, converting errors through
     * TalraRoError.from.
     */
    private class Listener(
        private val callback: TalraRoBannerCallback?
    ) : MCAdViewAdListener {

        override fun onAdLoaded(adInfo: MCAdInfo?) {
            callback?.onAdLoaded(adInfo)
        }

        override fun onAdDisplayed(adInfo: MCAdInfo?) {
            callback?.onAdDisplayed(adInfo)
        }

        override fun onAdHidden(adInfo: MCAdInfo?) {
            callback?.onAdHidden(adInfo)
        }

        override fun onAdClicked(adInfo: MCAdInfo?) {
            callback?.onAdClicked(adInfo)
        }

        override fun onAdLoadFailed(error: MCError?) {
            callback?.onAdLoadFailed(TalraRoError.from(error))
        }

        override fun onAdDisplayFailed(adInfo: MCAdInfo?, error: MCError?) {
            callback?.onAdDisplayFailed(adInfo, TalraRoError.from(error))
        }

        override fun onAdExpanded(adInfo: MCAdInfo?) {
            callback?.onAdExpanded(adInfo)
        }

        override fun onAdCollapsed(adInfo: MCAdInfo?) {
            callback?.onAdCollapsed(adInfo)
        }
    }

    /**
     * sdkSize goes to the SDK, and the default dimensions feed load's widthDp and heightDp
     * defaults. INLINE_ADAPTIVE and COLLAPSIBLE share BANNER's SDK size and 320 by 50 dp defaults
     * and differ from it only in logType.
     */
    enum class Size(val sdkSize: MCBannerSize, val defaultWidthDp: Int, val defaultHeightDp: Int, val logType: String) {
        BANNER(
            MCBannerSize.BANNER,
            320,
            50,
            "Default"
        ),
        MREC(
            MCBannerSize.MREC,
            300,
            250,
            "medium"
        ),
        LEADER(
            MCBannerSize.LEADER,
            320,
            100,
            "large"
        ),
        INLINE_ADAPTIVE(
            MCBannerSize.BANNER,
            320,
            50,
            "Inline Adaptive"
        ),
        COLLAPSIBLE(
            MCBannerSize.BANNER,
            320,
            50,
            "Collapsible"
        )
    }
}
