/*
 * Checks the two capping windows for interstitials. The capping value given with a shown ad blocks
 * every type for that long, while exitCapping blocks only EXIT_AD after an exit ad has shown. The
 * local show helper loads, shows and closes one ad, and answers "shown" or "capped" depending on
 * which callback ran. Each step of the sequence therefore reads as a single string.
 */
package com.talraro.sdk.talraro.intertesialAds

import android.app.Activity
import com.talraro.sdk.talraro.closeDialog
import com.talraro.sdk.talraro.idle
import com.talraro.sdk.talraro.sdkReady
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterstitialCappingTest {
    @Test
    fun sharedWindowCapsEveryTypeAndExitWindowOnlyExitAds() {
        sdkReady()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val utils = InterstitialAdUtils(activity, "Home")
        /** Loads the type's ad, tries to show it and closes it; answers what the user got. */
        fun show(type: InterstitialAdType, capping: Long = 0, exitCapping: Long = 5000): String {
            // Stays "nothing" if neither callback runs, which would fail any of the assertions
            // below.
            var result = "nothing"
            utils.loadInterstitialAd("inter-$type", true, adType = type)
            idle(500)
            utils.showInterstitialAd("inter-$type", true, capping, exitCapping,
                fullScreenAdShow = { result = "shown" },
                fullScreenAdNotAvailable = { result = "capped" }, adType = type)
            // The ad dialog is closed only when one opened, so the next call does not find a
            // dialog still open.
            if (result == "shown") closeDialog()
            return result
        }
        val default = InterstitialAdType.DEFAULT_AD
        val exit = InterstitialAdType.EXIT_AD

        // A DEFAULT_AD shown with capping 10 000 turns the shared cap on, so the exit ad that
        // follows is refused and its slot is not available.
        assertEquals("shown", show(default, capping = 10_000))
        assertTrue(InterstitialAdUtils.isCapEnabled())
        assertEquals("capped", show(exit))
        assertFalse(InterstitialAdUtils.isAdAvailable(exit))
        // After 10 000 ms the shared cap is off. The exit ad shows and starts its own 5000 ms
        // window: a second exit ad is capped, but a default ad still shows. Once 5000 ms more
        // pass, exit ads show again.
        idle(10_000)
        assertEquals("shown", show(exit, exitCapping = 5000))
        assertFalse(InterstitialAdUtils.isCapEnabled())
        assertEquals("capped", show(exit))
        assertEquals("shown", show(default))
        idle(5000)
        assertEquals("shown", show(exit))
    }
}
