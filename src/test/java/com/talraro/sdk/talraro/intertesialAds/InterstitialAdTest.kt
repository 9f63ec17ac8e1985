/*
 * Runs the interstitial flow under Robolectric. A load through InterstitialAdUtils becomes ready
 * only after the main looper has been idled, a show opens a dialog, and closing that dialog fires
 * dismiss and empties the slot. One FullScreenAdListener appends every callback to events, so the
 * ordered list checks both which callbacks fired and in what order. The other tests cover
 * reloading after a show, chosen per utils instance with setReloadAd, and a second load for the
 * same type that replaces one still in flight. Each test calls sdkReady before building its
 * activity.
 */
package com.talraro.sdk.talraro.intertesialAds

import android.app.Activity
import com.talraro.sdk.talraro.callbacks.FullScreenAdListener
import com.talraro.sdk.talraro.closeDialog
import com.talraro.sdk.talraro.idle
import com.talraro.sdk.talraro.interstitial.TalraRoInterstitialAds
import com.talraro.sdk.talraro.sdkReady
import com.talraro.sdk.talraro.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InterstitialAdTest {
    /**
     * Gets one entry per callback. onFailed adds its message after "failed:", so the text of a
     * failure can be asserted exactly.
     */
    private val events = mutableListOf<String>()
    private val listener = object : FullScreenAdListener {
        override fun onLoaded() { events += "loaded" }
        override fun onShow() { events += "show" }
        override fun onDismiss() { events += "dismiss" }
        override fun onFailed(message: String?) { events += "failed:$message" }
        override fun onClick() { events += "click" }
    }

    @Test
    fun loadsShowsAndDismissesAnInterstitial() {
        sdkReady()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val utils = InterstitialAdUtils(activity, "Home")
        utils.loadInterAd("inter-1", true, listener)
        // Loading is asynchronous, so nothing is ready straight after loadInterAd. The 500 ms idle
        // below is what lets the load land.
        assertFalse(utils.isReady())
        idle(500)
        assertTrue(utils.isReady("inter-1"))
        // isAdAvailable is called on the class and keyed only by ad type, so it sees the
        // DEFAULT_AD slot that this utils instance just filled.
        assertTrue(InterstitialAdUtils.isAdAvailable(InterstitialAdType.DEFAULT_AD))

        assertTrue(utils.showInterAd("inter-1", listener))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // This tap is the "click" that must appear between "show" and "dismiss" in the expected
        // event list.
        ShadowDialog.getLatestDialog().window!!.decorView.tap("inter-1")
        closeDialog()
        assertEquals(listOf("loaded", "show", "click", "dismiss"), events)
        // Dismissal leaves the slot empty. A second show then returns false and reports through
        // onFailed with "Interstitial not available" instead of opening a dialog.
        assertFalse(utils.isReady())
        assertFalse(utils.showInterAd("inter-1", listener))
        assertEquals("failed:Interstitial not available", events.last())
    }

    @Test
    fun reloadAfterShowOnlyWhenAsked() {
        sdkReady()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Builds a fresh utils for one type with the given reload flag, then loads, shows and
        // keeps the ad open past 1 s. It then closes the ad, waits past the dismissal delay and
        // answers whether that type's slot holds an ad again.
        val shown = { type: InterstitialAdType, reload: Boolean ->
            val utils = InterstitialAdUtils(activity, "Home").setReloadAd(reload)
            utils.loadInterstitialAd("inter-$type", true, adType = type)
            idle(500)
            utils.showInterstitialAd("inter-$type", true, adType = type)
            idle(3000) // open past the slot's 1 s reload after display
            closeDialog()
            idle(1500) // past the slot's 1 s reload after dismissal
            InterstitialAdUtils.isAdAvailable(type)
        }
        // With reload on, the DEFAULT_AD slot is filled again after dismissal. With reload off,
        // the NEW_INSTANCE_AD slot stays empty.
        assertTrue(shown(InterstitialAdType.DEFAULT_AD, true))
        assertFalse(shown(InterstitialAdType.NEW_INSTANCE_AD, false))
    }

    @Test
    fun aNewPlacementReplacesALoadInFlight() {
        sdkReady()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Two EXIT_AD loads are made back to back. The second placement replaces the first while
        // it is still loading, so after idling "inter-2" is the one ready for that type.
        TalraRoInterstitialAds.load(activity, "inter-1", adType = InterstitialAdType.EXIT_AD)
        TalraRoInterstitialAds.load(activity, "inter-2", adType = InterstitialAdType.EXIT_AD)
        idle(500)
        assertTrue(TalraRoInterstitialAds.isReady("inter-2", InterstitialAdType.EXIT_AD))
    }
}
