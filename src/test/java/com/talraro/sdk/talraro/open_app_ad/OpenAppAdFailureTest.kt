/*
 * Checks how OpenAppAd backs off after load failures. deviceReady is used without sdkReady, so
 * every load fails. openAdFailedCallback collects each failure message, and returns counts the
 * failures after one trip to the background and back. With adFailedCap 2 and adFailedCappingTime
 * 60 000 ms, requests stop after two failures until that time has passed.
 */
package com.talraro.sdk.talraro.open_app_ad

import android.app.Activity
import com.talraro.sdk.talraro.deviceReady
import com.talraro.sdk.talraro.idle
import com.talraro.sdk.talraro.processLifecycleReady
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The mediation SDK is never initialized here, so every load fails. */
@RunWith(RobolectricTestRunner::class)
class OpenAppAdFailureTest {
    @Test
    fun failedLoadsStopRequestsForTheCappingTime() {
        val app = deviceReady()
        processLifecycleReady(app)
        val failures = mutableListOf<String>()
        OpenAppAd.openAdFailedCallback = { failures += it }
        OpenAppAd(app, "open-id", true, false, false, adShowCappingFromBackground = 0L,
            adFailedCap = 2L, adFailedCappingTime = 60_000L)
        val home = Robolectric.buildActivity(Activity::class.java).setup()
        val returns = { away: Long -> home.pause().stop(); idle(700 + away); home.restart().resume(); idle(); failures.size }

        // Constructing the ad makes the first load, and it fails at once with code -1.
        assertEquals(listOf("code=-1 message=MCSDK is not initialized"), failures)
        // The first return fails a second time, reaching the cap of 2. Returns after 700 ms and 50
        // 700 ms add nothing. The one after 10 700 ms more brings the total past 60 000 ms, so a
        // third load is tried.
        assertEquals(2, returns(0))
        assertEquals(2, returns(0))
        assertEquals(2, returns(50_000))
        assertEquals(3, returns(10_000))
    }
}
