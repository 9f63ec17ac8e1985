/*
 * Covers OpenAppAdForSplash, which shows an open ad inside a given container.
 * OpenAppHowToUse.splashOpen shows it as soon as its load lands. showAdIfAvailable refuses before
 * any load, a purchase turns loadAd into an onValidate call, and a dismissal starts the shared
 * interstitial and open ad capping. setUp makes container the activity's content view, so the ad's
 * views can be read and tapped there.
 */
package com.talraro.sdk.talraro.open_app_ad

import android.app.Activity
import android.widget.FrameLayout
import com.talraro.sdk.talraro.TalraRoAds
import com.talraro.sdk.talraro.howtouse.OpenAppHowToUse
import com.talraro.sdk.talraro.idle
import com.talraro.sdk.talraro.sdkReady
import com.talraro.sdk.talraro.tap
import com.talraro.sdk.talraro.texts
import com.talraro.sdk.talraro.utils.InterstitialState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenAppAdForSplashTest {
    private lateinit var activity: Activity
    private lateinit var container: FrameLayout
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        sdkReady()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        container = FrameLayout(activity).also(activity::setContentView)
    }

    @Test
    fun splashOpenAdShowsOnceLoaded() {
        OpenAppHowToUse.splashOpen(activity, "open-splash", container)
        assertEquals(0, container.childCount)
        idle(500)
        assertEquals(listOf("Close", "splash"), container.texts())
        // While the splash ad shows, another ad counts as showing. Tapping "Close" clears that and
        // empties the container.
        assertTrue(anyOtherAdShowing())
        container.tap("Close")
        assertFalse(anyOtherAdShowing())
        assertEquals(0, container.childCount)
    }

    @Test
    fun splashOpenAdRefusesUntilReadyAndCapsAfterDismiss() {
        val splashOpen = OpenAppAdForSplash(activity, true, "open-splash", 30_000L)
        // Before any load it returns false and passes "Splash open ad is not ready" to the failure
        // listener.
        assertFalse(splashOpen.showAdIfAvailable(activity, container, onOpenAdFailedToShowListener = { events += "$it" }))
        TalraRoAds.setPurchased(true)
        // While purchased, loadAd reports only through onValidate and loads nothing.
        splashOpen.loadAd(onValidate = { events += "validate" })
        TalraRoAds.setPurchased(false)
        // The show is made from inside onLoaded. It returns true, and the dismiss callback runs on
        // "Close".
        splashOpen.loadAd(onLoaded = { events += "shown ${splashOpen.showAdIfAvailable(activity, container, { events += "dismissed" })}" })
        idle(500)
        container.tap("Close")
        assertEquals(listOf("Splash open ad is not ready", "validate", "shown true", "dismissed"), events)
        // The 30 000 ms capping given to the constructor is active right after the dismissal.
        assertTrue(InterstitialState.isInterAndOpenAdShowCappingActive())
    }

    @Test
    fun aSplashLoadingWhileAnotherLoadsHearsTheSameResult() {
        // The second instance starts while the first is still loading the same placement. Both
        // onLoaded callbacks run, in the order they were registered.
        OpenAppAdForSplash(activity, true, "open-splash", 0L).loadAd(onLoaded = { events += "first" })
        OpenAppAdForSplash(activity, true, "open-splash", 0L).loadAd(onLoaded = { events += "second" })
        idle(500)
        assertEquals(listOf("first", "second"), events)
    }
}
