/*
 * Checks SplashAdUtils against a FrameLayout set as the activity's content: a load that shows
 * itself from onAdLoaded, a timeout, and a load refused while the user has purchased. Every
 * callback is logged in events, and so is showSplashAd's return value, so tests can assert where
 * the show callback falls relative to that return.
 */
package com.talraro.sdk.talraro.splash_ads

import android.app.Activity
import android.widget.FrameLayout
import com.talraro.sdk.talraro.TalraRoAds
import com.talraro.sdk.talraro.callbacks.SplashAdCallbacks
import com.talraro.sdk.talraro.idle
import com.talraro.sdk.talraro.sdkReady
import com.talraro.sdk.talraro.tap
import com.talraro.sdk.talraro.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashAdTest {
    private lateinit var activity: Activity
    private lateinit var container: FrameLayout
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        sdkReady()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        container = FrameLayout(activity).also(activity::setContentView)
    }

    private fun callbacks(splash: SplashAdUtils) = object : SplashAdCallbacks {
        // Shows from inside onAdLoaded; since "shown" is logged before "show true", onAdShow fires
        // before showSplashAd returns.
        override fun onAdLoaded() { events += "loaded"; events += "show ${splash.showSplashAd(container, this)}" }
        override fun onAdFailed(message: String?) { events += "failed $message" }
        override fun onAdShow() { events += "shown" }
        override fun onAdDismiss() { events += "dismissed" }
        override fun onAdClicked() { events += "clicked" }
        override fun onAdTimeOver() { events += "time over" }
    }

    @Test
    fun splashAdLoadsShowsAndDismisses() {
        val splash = SplashAdUtils(activity, "SplashActivity").setTimeout(20000)
        splash.loadSplashAd("splash-id", true, callbacks(splash))
        idle(500)
        // The container then holds the texts Close and the placement id, which the taps below
        // press.
        assertEquals(listOf("Close", "splash-id"), container.texts())
        container.tap("splash-id")
        container.tap("Close")
        assertEquals(listOf("loaded", "shown", "show true", "clicked", "dismissed"), events)
        assertEquals(0, container.childCount)
        assertFalse(splash.isReady())
    }

    @Test
    fun splashAdTimesOutAndIsRefusedWhenPurchased() {
        val splash = SplashAdUtils(activity, "SplashActivity").setTimeout(300)
        splash.loadSplashAd("splash-slow", true, callbacks(splash))
        idle(300)
        // The timeout reports code -2 inside the message and then onAdTimeOver; a later show fails
        // with code -1.
        assertEquals(listOf("failed code=-2 message=Splash load timeout", "time over"), events)
        assertFalse(splash.showSplashAd(container, callbacks(splash)))
        assertEquals("failed code=-1 message=Splash ad is not ready", events.last())

        TalraRoAds.setPurchased(true)
        splash.setTimeout(20000).loadSplashAd("splash-id", true, callbacks(splash))
        // The flag is reset before any time passes, yet the load is refused, so the gate reads it
        // when loadSplashAd is called.
        TalraRoAds.setPurchased(false)
        idle(500)
        assertEquals("failed Remote config disabled, network unavailable, purchased, or activity invalid", events.last())
        assertEquals(0, container.childCount)
    }
}
