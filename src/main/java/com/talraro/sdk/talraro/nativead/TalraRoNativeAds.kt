/*
 * Keeps one record per native ad type and loads ads through the MC native ad loader, placing the
 * rendered views into containers the caller supplies. load resets that type's record and starts a
 * request. The private Listener fills the record on success, renders into the container given to
 * load if there is one, and reports to the callback. show and showOld later render the stored or
 * kept ad info into any container. containerTypes remembers which type each container holds, so
 * destroy(container) can find the matching record.
 */
package com.talraro.sdk.talraro.nativead

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.talraro.sdk.R
import com.talraro.sdk.talraro.callbacks.TalraRoNativeCallback
import com.talraro.sdk.talraro.models.TalraRoError
import com.talraro.sdk.talraro.native_ad.NativeAdModel
import com.talraro.sdk.talraro.native_ad.NativeAdType
import com.mcsdk.core.api.MCAdInfo
import com.mcsdk.core.api.MCError
import com.mcsdk.core.api.MCNativeAdView
import com.mcsdk.core.api.MCNativeAdViewBinder
import com.mcsdk.nativead.api.MCNativeAdListener
import com.mcsdk.nativead.api.MCNativeAdLoader
import java.util.WeakHashMap

@Suppress("unused")
object TalraRoNativeAds {

    /**
     * Mutable state for one ad type. adInfo is non-null only between a successful load and the ad
     * being displayed, or until the next load or destroy. loading stays true from load until the
     * listener reports success or failure.
     */
    private data class Slot(
        var loader: MCNativeAdLoader? = null,
        var view: MCNativeAdView? = null,
        var adInfo: MCAdInfo? = null,
        var loading: Boolean = false,
        var placementId: String? = null
    )

    /**
     * Pre-filled with a Slot for every NativeAdType entry; slot() still uses getOrPut, so a lookup
     * never returns null.
     */
    private val slots = NativeAdType.entries.associateWith { Slot() }.toMutableMap()
    /**
     * Weak keys let a container be garbage collected without an explicit destroy. Each entry maps
     * the container to the ad type last placed in it.
     */
    private val containerTypes = WeakHashMap<ViewGroup, NativeAdType>()
    /**
     * Latest loaded info from any type except EXIT_SCREEN_AD, shared by all types. Neither destroy
     * overload nor clearAll resets it.
     */
    private var keptOldAdInfo: MCAdInfo? = null

    @JvmStatic
    fun load(
        context: Context?,
        container: ViewGroup?,
        placementId: String?,
        adType: NativeAdType = NativeAdType.DEFAULT_AD,
        nativeAdModel: NativeAdModel? = null,
        callback: TalraRoNativeCallback? = null
    ) {
        // Blank ids are rejected too. The failure is reported synchronously with code -1, and the
        // slot is left untouched.
        if (context == null || placementId.isNullOrBlank()) {
            callback?.onAdLoadFailed(TalraRoError(-1, "Context or placement id missing"))
            return
        }

        val slot = slot(adType)
        // The earlier loader for this type is destroyed before it is replaced. adInfo is cleared
        // so isReady reports false until the new request finishes.
        slot.loader?.destroy()
        slot.adInfo = null
        slot.loading = true
        slot.placementId = placementId

        // The loader receives the application context. Rendering later uses the target container's
        // context instead.
        val loader = MCNativeAdLoader(context.applicationContext, placementId)
        slot.loader = loader
        // The listener captures this call's container, model and callback, so a successful load
        // renders into this container even if show is never called.
        loader.setNativeAdListener(Listener(container, adType, nativeAdModel, callback))
        loader.setRevenueListener {
            callback?.onAdRevenuePaid(it)
        }
        loader.loadAd()
    }

    @JvmStatic
    fun isReady(adType: NativeAdType = NativeAdType.DEFAULT_AD, placementId: String? = null): Boolean {
        val slot = slot(adType)
        // A null or blank placementId matches any placement. For example, after loading "a",
        // isReady(type, "b") is false while isReady(type) is true.
        return slot.adInfo != null && (placementId.isNullOrBlank() || slot.placementId == placementId)
    }

    @JvmStatic
    fun isLoading(adType: NativeAdType = NativeAdType.DEFAULT_AD, placementId: String? = null): Boolean {
        val slot = slot(adType)
        return slot.loading && (placementId.isNullOrBlank() || slot.placementId == placementId)
    }

    @JvmStatic
    fun hasOldAd(adType: NativeAdType = NativeAdType.DEFAULT_AD): Boolean {
        // adType is not consulted, because the kept info is shared across all types.
        return keptOldAdInfo != null
    }

    @JvmStatic
    fun showOld(
        container: ViewGroup?,
        nativeAdModel: NativeAdModel?,
        adType: NativeAdType = NativeAdType.DEFAULT_AD
    ): MCNativeAdView? {
        val slot = slot(adType)
        // No loader is passed, so buildOrReuseView renders info.nativeAd directly. With no
        // existingView, the view is freshly built.
        val info = keptOldAdInfo ?: return null
        val target = container ?: return null
        val view = buildOrReuseView(
            context = target.context,
            loader = null,
            nativeAdModel = nativeAdModel,
            existingView = null,
            info = info
        )
        target.removeAllViews()
        view.detachFromParent()
        target.addView(view, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        slot.view = view
        containerTypes[target] = adType
        return view
    }

    @JvmStatic
    fun show(
        container: ViewGroup?,
        nativeAdModel: NativeAdModel? = null,
        adType: NativeAdType = NativeAdType.DEFAULT_AD
    ): MCNativeAdView? {
        val slot = slot(adType)
        // Without stored info or without a container, the current slot view is returned unchanged
        // (possibly null) and nothing is attached. Once onAdDisplayed clears adInfo, later calls
        // take this path.
        val info = slot.adInfo ?: return slot.view
        val target = container ?: return slot.view
        val view = buildOrReuseView(
            context = target.context,
            loader = slot.loader,
            nativeAdModel = nativeAdModel,
            existingView = slot.view,
            info = info
        )
        // The view may already sit in this or another container. Detaching it first keeps addView
        // from throwing for a child that already has a parent.
        target.removeAllViews()
        view.detachFromParent()
        target.addView(view, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        slot.view = view
        containerTypes[target] = adType
        return view
    }

    @JvmStatic
    fun destroy(container: ViewGroup?) {
        // An unknown or null container falls back to the DEFAULT_AD slot. Only the view reference
        // is dropped; the loader and adInfo stay, so show can render again.
        val type = container?.let { containerTypes.remove(it) } ?: NativeAdType.DEFAULT_AD
        val slot = slot(type)
        slot.view = null
        container?.removeAllViews()
    }

    @JvmStatic
    fun destroy(adType: NativeAdType) {
        val slot = slot(adType)
        // Full teardown of one type. placementId is left as it was, and containerTypes entries
        // pointing at this type remain.
        slot.view?.recycle()
        slot.loader?.destroy()
        slot.view = null
        slot.loader = null
        slot.adInfo = null
        slot.loading = false
    }

    @JvmStatic
    fun clearAll() {
        // Runs the per-type teardown for each enum entry.
        NativeAdType.entries.forEach { destroy(it) }
    }

    private fun slot(adType: NativeAdType): Slot {
        return slots.getOrPut(adType) { Slot() }
    }

    private fun buildOrReuseView(
        context: Context,
        loader: MCNativeAdLoader?,
        nativeAdModel: NativeAdModel?,
        existingView: MCNativeAdView?,
        info: MCAdInfo
    ): MCNativeAdView {
        val nativeAd = info.nativeAd

        // A model with a root view gets a new binder-backed view on every call, and existingView
        // is ignored. Otherwise the existing view is reused, or a default MCNativeAdView is
        // created.
        val customMainView = nativeAdModel?.nativeAdView
        val view = if (nativeAdModel != null && customMainView != null) {
            customMainView.detachFromParent()
            MCNativeAdView(buildBinder(nativeAdModel), context)
        } else {
            existingView ?: MCNativeAdView(context)
        }

        // If there is neither a loader nor a nativeAd, the view is returned without rendering.
        if (loader != null) {
            loader.render(view, info)
        } else if (nativeAd != null) {
            view.render(nativeAd)
        }
        return view
    }

    @Suppress("DEPRECATION")
    private fun buildBinder(model: NativeAdModel): MCNativeAdViewBinder {
        // Callers reach this only when nativeAdView is non-null, so the first candidate supplies
        // the context.
        val context = model.nativeAdView?.context
            ?: model.adHeadline?.context
            ?: model.adBody?.context
            ?: model.callToAction?.context
            ?: model.adIcon?.context
            ?: model.mediaView?.context
            ?: throw IllegalStateException("Native ad custom view context missing")
        val root = model.nativeAdView ?: FrameLayout(context)
        return MCNativeAdViewBinder.Builder(root)
            .setTitleTextViewId(idOrFallback(model.adHeadline, R.id.title_text_view, R.id.ad_headline))
            .setBodyTextViewId(idOrFallback(model.adBody, R.id.body_text_view, R.id.ad_body))
            .setStarRatingContentViewGroupId(idOrFallback(model.ratingBar, R.id.star_rating_view))
            .setAdvertiserTextViewId(idOrFallback(model.adSponsor, R.id.advertiser_text_view))
            .setIconImageViewId(idOrFallback(model.adIcon, R.id.icon_image_view, R.id.ad_app_icon))
            .setMediaContentViewGroupId(idOrFallback(model.mediaView, R.id.media_view_container, R.id.ad_media))
            .setMediaContentFrameLayoutId(idOrFallback(model.mediaView, R.id.media_view_container, R.id.ad_media))
            .setOptionsContentViewGroupId(findExistingId(root, R.id.options_view))
            .setCallToActionButtonId(idOrFallback(model.callToAction, R.id.cta_button, R.id.ad_call_to_action))
            .build()
    }

    // Uses the view's own id if set, otherwise looks up a fallback id in the view's root.
    private fun idOrFallback(view: View?, vararg fallbackIds: Int): Int {
        val viewId = view?.id?.takeIf { it != View.NO_ID }
        if (viewId != null) {
            return viewId
        }
        // A null view gives a null root, so the first non-zero fallback is returned. For example,
        // a headline with NO_ID whose root holds only ad_headline yields ad_headline. If the root
        // holds neither id, title_text_view is returned.
        val root = view?.rootView as? ViewGroup
        return findExistingId(root, *fallbackIds)
    }

    // Returns the first non-zero id present under root, else the first non-zero id, else 0.
    private fun findExistingId(root: View?, vararg ids: Int): Int {
        ids.forEach { id ->
            if (id != 0 && root?.findViewById<View>(id) != null) {
                return id
            }
        }
        return ids.firstOrNull { it != 0 } ?: 0
    }

    private class Listener(
        private val container: ViewGroup?,
        private val adType: NativeAdType,
        private val nativeAdModel: NativeAdModel?,
        private val callback: TalraRoNativeCallback?
    ) : MCNativeAdListener {

        override fun onAdLoaded(nativeAdView: MCNativeAdView?, info: MCAdInfo?) {
            val slot = slot(adType)
            // Both fields are updated before the null check, so a null info still ends loading and
            // leaves isReady false.
            slot.loading = false
            slot.adInfo = info

            if (info == null) {
                callback?.onAdLoadFailed(TalraRoError(-1, "Native ad info missing"))
                return
            }

            // Exit-screen ads never become the kept ad that showOld can reuse.
            if (adType != NativeAdType.EXIT_SCREEN_AD) {
                keptOldAdInfo = info
            }

            // When load was given a container, the ad is rendered, attached and recorded against
            // that container, as in show.
            val actualView = if (container != null) {
                val renderedView = buildOrReuseView(
                    context = container.context,
                    loader = slot.loader,
                    nativeAdModel = nativeAdModel,
                    existingView = nativeAdView,
                    info = info
                )
                container.removeAllViews()
                renderedView.detachFromParent()
                container.addView(renderedView, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ))
                containerTypes[container] = adType
                renderedView
            } else {
                // Without a container, the SDK's view is used as delivered; otherwise the model's
                // root view is rendered. If neither exists, it returns before setting slot.view or
                // calling onAdLoaded.
                nativeAdView ?: nativeAdModel?.nativeAdView?.let {
                    buildOrReuseView(it.context, slot.loader, nativeAdModel, null, info)
                } ?: return
            }

            slot.view = actualView
            // Both callback overloads fire, first with the view and then with the info alone.
            callback?.onAdLoaded(actualView, info)
            callback?.onAdLoaded(info)
        }

        override fun onAdLoadFailed(error: MCError?) {
            slot(adType).loading = false
            callback?.onAdLoadFailed(TalraRoError.from(error))
        }

        override fun onAdClicked(info: MCAdInfo?) {
            callback?.onAdClicked(info)
        }

        override fun onAdDisplayed(info: MCAdInfo?) {
            val slot = slot(adType)
            // Clearing adInfo makes isReady false, and later show calls return the existing view
            // without rendering again.
            slot.adInfo = null
            callback?.onAdDisplayed(info)
        }

        override fun onAdHidden(info: MCAdInfo?) {
            callback?.onAdHidden(info)
        }
    }

    /**
     * Does nothing when the view has no ViewGroup parent.
     */
    private fun View.detachFromParent() {
        (parent as? ViewGroup)?.removeView(this)
    }
}
