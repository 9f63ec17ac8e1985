/*
 * Tests native ads under Robolectric. NativeAdUtils loads a placement, and the served ad fills
 * either the SDK's own view inside a container or views the app supplies. Colours from
 * NativeColors are applied, and the shimmer is hidden once the outcome is known. ad(id) gives the
 * texts a served ad carries, listener records every callback into events, and appLayout builds a
 * row of views with the given ids. setUp unregisters the connectivity observer and readies the SDK
 * before each test builds its activity. PopulateNativeOldAd shows a kept ad in app views, also
 * while offline.
 */
package com.talraro.sdk.talraro.native_ad

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.mcsdk.core.api.MCNativeAdView
import com.talraro.sdk.R
import com.talraro.sdk.talraro.TalraRoAds
import com.talraro.sdk.talraro.callbacks.NativeListener
import com.talraro.sdk.talraro.idle
import com.talraro.sdk.talraro.sdkReady
import com.talraro.sdk.talraro.texts
import com.talraro.sdk.talraro.utils.TalraRoConnectivityStatus
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    private lateinit var activity: Activity
    private val events = mutableListOf<String>()
    /**
     * Four texts, in the order texts() reads them from a layout that has a view for each. Layouts
     * lacking the advertiser view show only three.
     */
    private val ad = { id: String -> listOf("Ad: $id", "An ad served for placement $id", "Advertiser of $id", "Open $id") }

    @Before
    fun setUp() {
        TalraRoConnectivityStatus.unregisterNetworkObserver()
        sdkReady()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun listener() = object : NativeListener {
        override fun nativeAdLoaded(nativeAdView: MCNativeAdView?) { events += "loaded" }
        override fun nativeAdFailed(message: String?) { events += "failed $message" }
        override fun nativeAdValidate(message: String) { events += message }
        override fun nativeAdImpression() { events += "impression" }
        override fun nativeAdClicked() { events += "clicked" }
    }

    private fun appLayout(vararg ids: Int) = LinearLayout(activity).apply {
        // The id R.id.cta_button gets a Button, since loadNativeAd takes the call to action as a
        // Button. Every other id gets a TextView.
        ids.forEach { addView(if (it == R.id.cta_button) Button(activity).also { b -> b.id = it } else TextView(activity).also { t -> t.id = it }) }
    }

    @Test
    fun nativeAdFillsContainerAndHidesShimmer() {
        val container = FrameLayout(activity)
        val shimmer = View(activity)
        NativeAdUtils(activity, "Home").loadNativeAd("native-home", true, container, shimmer, NativeAdType.DEFAULT_AD, listener())
        assertEquals(View.VISIBLE, shimmer.visibility)
        idle(500)
        // The shimmer stays visible while the load is pending and becomes GONE once the ad lands
        // at 500 ms.
        assertEquals(View.GONE, shimmer.visibility)
        assertEquals(ad("native-home"), container.texts())
        container.getChildAt(0).performClick()
        // Clicking the ad view that was added to the container gives "clicked" after "loaded" and
        // "impression".
        assertEquals(listOf("loaded", "impression", "clicked"), events)
    }

    @Test
    fun nativeAdFillsAppViewsWithRemoteColours() {
        val container = FrameLayout(activity)
        val root = appLayout(View.generateViewId(), View.generateViewId(), R.id.cta_button)
        val (headline, body, cta) = (0..2).map { root.getChildAt(it) as TextView }
        NativeAdUtils(activity, "Home").loadNativeAd("native-own", true, container, root, null, headline, body, cta as Button,
            null, nativeColors = NativeColors(remoteBackgroundColor = "#FF102030", remoteCTAColor = "#F00", remoteHeadlineColor = "#80FF0000"),
            adLoaded = { events += "loaded" }, adFailed = { events += "failed" }, onPaidEventListener = { events += "paid $it" })
        // The container background takes remoteBackgroundColor, "#FF102030", parsed as ARGB.
        assertEquals(0xFF102030.toInt(), (container.background as ColorDrawable).color)
        // The three-digit "#F00" is not applied, so the call-to-action tint remains 0xFF1A73E8.
        assertEquals(0xFF1A73E8.toInt(), cta.backgroundTintList!!.defaultColor)
        // The headline keeps the 0x80 alpha of "#80FF0000". The body, with no remote colour, stays
        // black.
        assertEquals(0x80FF0000.toInt(), headline.currentTextColor)
        assertEquals(Color.BLACK, body.currentTextColor)
        idle(500)
        // onPaidEventListener receives the ad info, whose text form includes the placement.
        assertEquals(listOf("loaded", "paid MCAdInfo{placement=native-own}"), events)
        // The app's root is placed inside an MCNativeAdView, which is the container's only child.
        assertEquals(root, (container.getChildAt(0) as MCNativeAdView).getChildAt(0))
        // root has no advertiser view, so only headline, body and call-to-action texts are filled.
        assertEquals(listOf("Ad: native-own", "An ad served for placement native-own", "Open native-own"), root.texts())
    }

    @Test
    fun keptOldAdShowsInAppViewsAlsoOffline() {
        // A PRE_CACHE_AD load with no container or listener keeps the ad for later population.
        NativeAdUtils(activity, "Home").loadNativeAd("native-old", true, null, null, NativeAdType.PRE_CACHE_AD, null)
        idle(500)
        // Population completes asynchronously. The lambda polls up to 200 rounds of idle plus a 10
        // ms sleep, about 2 s at most, and stops as soon as any new event arrives.
        val populate = { colors: NativeColors? ->
            val card = MaterialCardView(activity)
            val shimmer = FrameLayout(activity)
            val root = appLayout(R.id.title_text_view, R.id.body_text_view, R.id.cta_button)
            PopulateNativeOldAd(activity, root, card, shimmer, true, MainScope(), colors).readyToPopulate(null, null, null, null, null,
                adNotAvailable = { events += "none" }, adValidate = { events += "validate" }, adImpression = { events += "impression" })
            val before = events.size
            repeat(200) { if (events.size == before) { idle(); Thread.sleep(10) } }
            Triple(card, shimmer, root)
        }
        // The unparsable "bad" background leaves the card white, while the valid border colour
        // becomes the stroke.
        val (card, shimmer, root) = populate(NativeColors(remoteBorderColor = "#FF00FF00", remoteBackgroundColor = "bad"))
        assertEquals(listOf("impression"), events)
        assertEquals(View.GONE, shimmer.visibility)
        assertEquals(listOf("Ad: native-old", "An ad served for placement native-old", "Open native-old"), root.texts())
        assertEquals(0xFF00FF00.toInt(), shadowOf(card.background as GradientDrawable).strokeColor)
        assertEquals(Color.WHITE, (card.background as GradientDrawable).color!!.defaultColor)

        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        // Calls onLost on every registered network callback, so the next population runs as
        // offline.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
        val offline = populate(null)
        // Offline, "validate" is reported, but the kept ad still fills the same texts.
        assertEquals(listOf("impression", "validate"), events)
        assertEquals(root.texts(), offline.third.texts())
    }

    @Test
    fun binderFallsBackToSdkIdsForViewsNotGiven() {
        val container = FrameLayout(activity)
        val root = appLayout(R.id.title_text_view, R.id.body_text_view, R.id.advertiser_text_view, R.id.cta_button)
        // No views are passed, so the binder finds each one in root by the SDK's ids, including
        // the advertiser view.
        NativeAdUtils(activity, "Home").loadNativeAd("native-ids", true, container, root, null, null, null, null, null,
            adLoaded = { events += "loaded" }, adFailed = { events += "failed" })
        idle(500)
        assertEquals(listOf("loaded"), events)
        assertEquals(ad("native-ids"), root.texts())
    }

    @Test
    fun loadThatCannotStartHidesShimmer() {
        val container = FrameLayout(activity)
        val shimmer = View(activity)
        // While purchased, the load does not start. The shimmer is hidden and nativeAdValidate
        // receives "hideAll".
        TalraRoAds.setPurchased(true)
        NativeAdUtils(activity, "Home").loadNativeAd("native-paid", true, container, shimmer, NativeAdType.DEFAULT_AD, listener())
        TalraRoAds.setPurchased(false)
        assertEquals(View.GONE, shimmer.visibility)
        // A null placement id fails with code -1, and nothing is added to the container.
        NativeAdUtils(activity, "Home").loadNativeAd(null, true, container, shimmer, NativeAdType.DEFAULT_AD, listener())
        idle(500)
        assertEquals(listOf("hideAll", "failed code=-1 message=Context or placement id missing"), events)
        assertEquals(View.GONE, shimmer.visibility)
        assertEquals(0, container.childCount)
    }
}
