/*
 * Runs BannerAdUtils on Robolectric after sdkReady(). Each test puts a container of a chosen
 * height on screen and records every callback as a string in events. The first test checks the
 * order of callbacks, the shimmer and container visibility, and destroyBanner. The second checks
 * each format's minimum height, and that pre-caching skips that check.
 */
package com.talraro.sdk.talraro.banner_ads

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.mcsdk.banner.api.MCAdView
import com.talraro.sdk.talraro.callbacks.BannerAdCallbacks
import com.talraro.sdk.talraro.idle
import com.talraro.sdk.talraro.sdkReady
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerAdTest {
    /**
     * Holds callbacks in the order they arrive. "paid" comes from the lambda passed to loadBanner,
     * and failures carry their message after "failed:".
     */
    private val events = mutableListOf<String>()
    /**
     * Holds the view onAdLoaded received, so the test can compare it with the view placed in the
     * container.
     */
    private var loaded: MCAdView? = null
    private val callbacks = object : BannerAdCallbacks {
        override fun onAdLoaded(view: MCAdView?) { loaded = view; events += "loaded" }
        override fun onAdImpression() { events += "impression" }
        override fun onAdClicked() { events += "clicked" }
        override fun onAdValidate() { events += "validate" }
        override fun onAdFailed(message: String?) { events += "failed:$message" }
    }

    /** An activity holding a container of the given height (dp; mdpi) and a shimmer. */
    private fun screen(heightDp: Int): Triple<Activity, FrameLayout, View> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val container = FrameLayout(activity)
        // Starts GONE, so the test can see loading make it visible.
        val shimmer = View(activity).apply { visibility = View.GONE }
        // The height is given in pixels. At the default mdpi density one pixel is one dp, so
        // screen(60) gives a 60dp container.
        root.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, heightDp)
        root.addView(shimmer)
        activity.setContentView(root)
        return Triple(activity, container, shimmer)
    }

    @Test
    fun bannerShowsInItsContainerAfterTheShimmerAndIsDestroyed() {
        sdkReady()
        val (activity, container, shimmer) = screen(60)
        val utils = BannerAdUtils(activity, "Home")
        utils.setShimmerShow(true).loadBanner("banner-1", true, container, shimmer, callbacks) { events += "paid" }
        assertEquals(View.VISIBLE, shimmer.visibility)
        // Runs the main looper for 600 ms, which is enough here for the load to finish.
        idle(600)
        val ad = container.getChildAt(0) as MCAdView
        assertSame(ad, loaded)
        ad.performClick()
        // The click is counted only after performClick. Loaded, impression and paid have already
        // arrived in that order.
        assertEquals(listOf("loaded", "impression", "paid", "clicked"), events)
        assertEquals(View.GONE, shimmer.visibility)
        assertEquals(View.VISIBLE, container.visibility)
        utils.destroyBanner(container)
        // After destroyBanner, the ad view is no longer in the container.
        assertEquals(0, container.childCount)
    }

    @Test
    fun eachFormatChecksItsOwnSizeUnlessPreCached() {
        sdkReady()
        /** Loads into a container of that height and answers the outcome the app sees. */
        fun outcome(heightDp: Int, load: BannerAdUtils.(FrameLayout) -> Unit): String {
            val (activity, container, _) = screen(heightDp)
            // events is shared by every case, so it is cleared before each load.
            events.clear()
            BannerAdUtils(activity, "Home").load(container)
            idle(600)
            // Returns the first event plus the first " NNdp" found anywhere in the events. A
            // validate followed by text naming 50dp reads "validate 50dp"; a successful load reads
            // "loaded".
            return events.first() + (Regex(" \\d+dp").find(events.joinToString())?.value ?: "")
        }
        assertEquals("loaded", outcome(50) { loadBanner("b", true, it, null, callbacks) })
        // A standard banner needs 50dp: a 50dp container loads, and 49dp gives validate.
        assertEquals("validate 50dp", outcome(49) { loadBanner("b", true, it, null, callbacks) })
        // setPreCache(true) lets the same 49dp container load.
        assertEquals("loaded", outcome(49) { setPreCache(true).loadBanner("b", true, it, null, callbacks) })
        assertEquals("validate 250dp", outcome(249) { loadRectangleBanner("m", true, it, null, callbacks) })
        assertEquals("loaded", outcome(250) { loadRectangleBanner("m", true, it, null, callbacks) })
        assertEquals("validate 100dp", outcome(99) { loadLargeBanner("l", true, it, null, callbacks) })
        assertEquals("loaded", outcome(100) { loadLargeBanner("l", true, it, null, callbacks) })
        assertEquals("validate 50dp", outcome(49) { loadCollapsableBanner("c", true, it, null, "top", callbacks) })
        assertEquals("loaded", outcome(50) { loadCollapsableBanner("c", true, it, null, "top", callbacks) })
        // Here the height argument is checked, not the container. A 300dp container with 49 fails,
        // and a 0dp container with 50 loads.
        assertEquals("validate 50dp", outcome(300) { loadInlineAdaptiveBanner("i", true, it, null, 49, false, callbacks) })
        assertEquals("loaded", outcome(0) { loadInlineAdaptiveBanner("i", true, it, null, 50, false, callbacks) })
    }
}
