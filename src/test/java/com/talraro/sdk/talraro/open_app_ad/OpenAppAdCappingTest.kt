/*
 * Checks when a preloaded OpenAppAd shows on return to the app. awayFor sends a screen to the
 * background, idles 700 ms more than the time away, brings it back, and returns the texts in its
 * content view. A shown ad reads there as "Close" and "splash". PaymentActivity is the one screen
 * on the excluded list. The test walks through the 3000 ms from-background capping, reload on
 * dismiss, the 10 000 ms adShowCappingForInterAndOpenAd window and the exclusion.
 */
package com.talraro.sdk.talraro.open_app_ad

import android.app.Activity
import android.view.ViewGroup
import com.talraro.sdk.talraro.idle
import com.talraro.sdk.talraro.processLifecycleReady
import com.talraro.sdk.talraro.sdkReady
import com.talraro.sdk.talraro.tap
import com.talraro.sdk.talraro.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

class PaymentActivity : Activity()

@RunWith(RobolectricTestRunner::class)
class OpenAppAdCappingTest {
    private fun awayFor(screen: ActivityController<out Activity>, ms: Long): List<String> {
        screen.pause().stop()
        idle(700 + ms)
        screen.restart().resume()
        return content(screen).texts()
    }

    private fun content(screen: ActivityController<out Activity>) =
        screen.get().findViewById<ViewGroup>(android.R.id.content)!!

    @Test
    fun preloadedAdShowsOnReturnOutsideCappingAndExcludedScreens() {
        val app = sdkReady()
        processLifecycleReady(app)
        // With these values, a return needs 3000 ms away. The ad reloads after dismissal, and
        // returns to PaymentActivity never show an ad.
        val openAd = OpenAppAd(app, "open-id", true, false, false, adShowCappingFromBackground = 3000L,
            adShowCappingForInterAndOpenAd = 10_000L)
            .setReloadOnDismiss(true).setExcludedActivities(arrayListOf(PaymentActivity::class.java))
        idle(500)
        val home = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(emptyList<String>(), content(home).texts())

        // 1000 ms away is inside the 3000 ms capping, so nothing shows. 3000 ms away shows the ad.
        assertEquals(emptyList<String>(), awayFor(home, 1000))
        assertEquals(listOf("Close", "splash"), awayFor(home, 3000))
        content(home).tap("Close")
        assertEquals(emptyList<String>(), content(home).texts())
        // setReloadOnDismiss(true) makes the ad ready again within 500 ms of closing.
        idle(500)
        assertTrue(openAd.isReady())
        // 3000 ms away was enough before, yet nothing shows now. The ad just shown opened the 10
        // 000 ms window.
        assertEquals(emptyList<String>(), awayFor(home, 3000))
        val payment = Robolectric.buildActivity(PaymentActivity::class.java).setup()
        home.pause().stop()
        // 10 000 ms away is past every window, but PaymentActivity is excluded. The log records
        // "excluded:true", and the preloaded ad stays ready.
        assertEquals(emptyList<String>(), awayFor(payment, 10_000))
        assertTrue(ShadowLog.getLogsForTag("ITZ_OpenAppAd").any { "excluded:true" in it.msg })
        assertTrue(openAd.isReady())
    }
}
