/*
 * Unit checks for shared ad helpers: event-name formatting, the any-ad-showing check, network
 * availability, capping windows, the fetch interval, size and unit conversions, install checks and
 * the legacy listener on a banner view. Tests set global state directly (logging, flags, the
 * clock, debug mode, screen qualifiers) and read results from return values or log lines.
 */
package com.talraro.sdk.talraro.constants

import android.app.Activity
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.mcsdk.banner.api.MCAdView
import com.talraro.sdk.talraro.TalraRoInitializer
import com.talraro.sdk.talraro.deviceReady
import com.talraro.sdk.talraro.idle
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.models.TalraRoError
import com.talraro.sdk.talraro.open_app_ad.isOpenAdDialogShowing
import com.talraro.sdk.talraro.utils.InterstitialState
import com.talraro.sdk.talraro.utils.adListener
import com.talraro.sdk.talraro.utils.isFullScreenCappingEnabled
import com.talraro.sdk.talraro.utils.unregisterNetworkObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AppUtilsTest {
    @Test
    fun adEventNamesCarryTypeIdTailAndPaddedSeconds() {
        Logger.enableLogging()
        AppUtils.logAdRequestingEvent("ca-app-pub-1/98765", "inter")
        // Only the last four characters of the ad unit id appear: "98765" gives "8765".
        assertEquals("ad_inter_8765_requesting", ShadowLog.getLogsForTag("ITZ_General").last().msg)
        // Error names use the given id as is and append the numeric error code.
        assertEquals("ad_banner_abc_error_code_3", AppUtils.getAdFailError("abc", TalraRoError(3, "No fill"), "banner"))
        val now = System.currentTimeMillis()
        fun time(ago: Long) = AppUtils.getAdResponseTime(now - ago, "8765", "loaded", "native")
        // Elapsed seconds are truncated and padded to three digits: 7.5 s gives 007, 23.5 s gives
        // 023.
        assertEquals("ad_native_8765_loaded_time_007_secs", time(7_500))
        assertEquals("ad_native_8765_loaded_time_023_secs", time(23_500))
        // A 60 s response is named "after_045" rather than "060".
        assertEquals("ad_native_8765_loaded_time_after_045_secs", time(60_000))
    }

    @Test
    fun anyAdShowingWhileAnyOneFlagIsUp() {
        // Each setter toggles one flag; the loop raises it alone, checks, and lowers it so the
        // next case starts clear.
        val flags = listOf<(Boolean) -> Unit>(
            { AppUtils.isShowingInterAd = it }, { AppUtils.isShowingRewardedAd = it },
            { AppUtils.isShowingOpenAppAd = it }, { AppUtils.isShowingAnyDialog = it },
            { isOpenAdDialogShowing = it },
        )
        assertFalse(AppUtils.isAnyAdShowing())
        flags.forEach { set -> set(true); assertTrue(AppUtils.isAnyAdShowing()); set(false) }
        assertFalse(AppUtils.isAnyAdShowing())
    }

    @Test
    fun networkIsAskedOfTheSystemWhenNotObserved() {
        // With no network observer registered, the answer comes from the system connectivity
        // state; a null context gives false.
        unregisterNetworkObserver()
        assertFalse(AppUtils.isNetworkAvailable(null))
        assertTrue(AppUtils.isNetworkAvailable(deviceReady()))
        // A network that is not validated counts as unavailable.
        assertFalse(AppUtils.isNetworkAvailable(deviceReady(validated = false)))
    }

    @Test
    fun cappingWindowsRunOutAndStaySeparate() {
        // The two windows run independently: after 5 001 ms the 5 s exit window has ended while
        // the 30 s window is still active, and activating with 0 ends it at once.
        InterstitialState.activateInterAndOpenAdShowCapping(30_000)
        InterstitialState.activateExitInterAdShowCapping(5_000)
        assertTrue(isFullScreenCappingEnabled())
        assertTrue(InterstitialState.isExitInterAdShowCappingActive())
        ShadowSystemClock.advanceBy(Duration.ofMillis(5_001))
        assertFalse(InterstitialState.isExitInterAdShowCappingActive())
        assertTrue(isFullScreenCappingEnabled())
        InterstitialState.activateInterAndOpenAdShowCapping(0)
        assertFalse(isFullScreenCappingEnabled())
    }

    @Test
    fun fetchIntervalSizesInstalledAppsAndSeconds() {
        // Before debug is switched off, an argument of 12 gives 60 s; with debug off it is taken
        // as hours, 12 giving 43 200 s.
        assertEquals(60L, AppUtils.getFetchInterval(12))
        AppUtils.setDebug(false)
        assertEquals(12 * 3600L, AppUtils.getFetchInterval(12))

        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // At w360dp the ad size equals the 360 dp screen width; at xxhdpi (3x), 120 px is 40 dp.
        assertEquals(360, AppUtils.adSize(activity, FrameLayout(activity)))
        assertEquals(40f, AppUtils.pxToDp(120f, activity))
        val laidOut = FrameLayout(activity).apply { layout(0, 0, 600, 500) }
        // Height comes first: a 600 by 500 layout gives 500 to 600.
        assertEquals(500 to 600, AppUtils.getHeightAndWidth(laidOut))

        assertTrue(AppUtils.isAppInstalled(activity, activity.packageName))
        assertFalse(AppUtils.isAppInstalled(activity, "com.not.installed"))
        // 3 725 000 ms is 1 h 2 min 5 s, and the expected 5 matches the seconds left after whole
        // hours and minutes.
        assertEquals(5L, AppUtils.printDifference(Date(0), Date(3_725_000)))
    }

    @Test
    fun legacyBannerListenerHearsLoadAndImpression() {
        // The SDK is initialized and the looper drained before the banner is created.
        TalraRoInitializer.initialize(deviceReady(), "app-id", "app-key", false)
        idle()
        val heard = mutableListOf<String>()
        val banner = MCAdView(RuntimeEnvironment.getApplication(), "banner-key")
        // The imported adListener extension takes a Google AdListener and is expected to relay the
        // banner's load and impression.
        banner.adListener = object : AdListener() {
            override fun onAdLoaded() { heard += "loaded" }
            override fun onAdImpression() { heard += "impression" }
        }
        banner.loadAd()
        // Advancing 600 ms lets both load and impression be delivered.
        idle(600)
        assertEquals(listOf("loaded", "impression"), heard)
    }
}
