/*
 * Covers the loading dialog that comes before an interstitial: LoadingAdDialog shows first, then
 * readyToNavigate fires and the ad opens. activity and utils are lazy, so sdkReady runs before the
 * first activity is built. closeAds closes any open dialog and destroys every interstitial after
 * each test, so ads loaded in one test are not found ready in the next. The tests time each step
 * with idle: a ready ad waits 2 s via showDialogBeforeInterstitialAd or 1 s via loadAndShow, a
 * fresh load shows as soon as it lands, and a timeout navigates with no ad.
 */
package com.talraro.sdk.talraro.intertesialAds

import android.app.Activity
import android.widget.TextView
import com.talraro.sdk.R
import com.talraro.sdk.talraro.closeDialog
import com.talraro.sdk.talraro.idle
import com.talraro.sdk.talraro.interstitial.TalraRoInterstitialAds
import com.talraro.sdk.talraro.open_app_ad.OpenAppAdState
import com.talraro.sdk.talraro.sdkReady
import com.talraro.sdk.talraro.utils.LoadingAdDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InterstitialDialogTest {
    private val events = mutableListOf<String>()
    /**
     * Being lazy, sdkReady runs on first use, inside the test, before the ActivityController is
     * created.
     */
    private val activity by lazy { sdkReady(); Robolectric.buildActivity(Activity::class.java).setup() }
    private val utils by lazy { InterstitialAdUtils(activity.get(), "Home") }
    private fun dialog() = ShadowDialog.getLatestDialog()

    @After
    fun closeAds() {
        if (dialog()?.isShowing == true) closeDialog()
        TalraRoInterstitialAds.destroyAll()
    }

    /**
     * Wraps loadAdShowInterstitialAd and records each outcome into events. The timeout bounds how
     * long the loading dialog waits for a load.
     */
    private fun loadAndShow(timeout: Long = 10_000) = utils.loadAdShowInterstitialAd(
        "inter-1", true, loadingTimeout = timeout, dialogTitle = "Loading ad…",
        readyToNavigate = { events += "navigate" }, adLoaded = { events += "loaded" },
        fullScreenAdShow = { events += "show" }, fullScreenAdNotAvailable = { events += "none" })

    @Test
    fun loadingDialogComesBeforeAReadyInterstitial() {
        utils.loadInterstitialAd("inter-1", true)
        idle(500)
        utils.showDialogBeforeInterstitialAd("inter-1", true, dialogTitle = "Loading ad…",
            readyToNavigate = { events += "navigate" }, fullScreenAdShow = { events += "show" })
        idle()
        val loading = dialog() as LoadingAdDialog
        assertEquals("Loading ad…", loading.findViewById<TextView>(R.id.topText)?.text)
        // While the loading dialog shows, app open ads are disabled. They are enabled again once
        // it goes.
        assertTrue(OpenAppAdState.isAppOpenDisabled())
        // At 1999 ms nothing has fired. At exactly 2000 ms the dialog closes and "navigate" comes
        // before "show".
        idle(1999)
        assertEquals(listOf<String>(), events)
        idle(1)
        assertFalse(loading.isShowing)
        assertFalse(OpenAppAdState.isAppOpenDisabled())
        assertEquals(listOf("navigate", "show"), events)
        assertTrue(dialog().isShowing) // the ad
    }

    @Test
    fun loadingDialogStaysUntilTheAdLoadsThenTheAdShows() {
        loadAndShow()
        val loading = dialog()
        assertTrue(loading is LoadingAdDialog && loading.isShowing)
        // The load takes 500 ms. The loading dialog stays until then, and "loaded" precedes
        // "navigate" and "show".
        idle(500)
        assertFalse(loading.isShowing)
        assertEquals(listOf("loaded", "navigate", "show"), events)
        assertTrue(dialog().isShowing) // the ad
    }

    @Test
    fun readyAdShowsAfterOneSecondAndTheLoadingDialogGoes() {
        utils.loadInterstitialAd("inter-1", true)
        idle(500)
        loadAndShow()
        val loading = dialog()
        // With an ad already ready, loadAndShow waits 1000 ms, not the 2000 ms seen above: nothing
        // at 999 ms, both events at 1000 ms.
        idle(999)
        assertEquals(listOf<String>(), events)
        idle(1)
        assertEquals(listOf("navigate", "show"), events)
        assertFalse(loading.isShowing)
    }

    @Test
    fun timeoutNavigatesWithoutAdAndKeepsTheLateAdForLater() {
        // A 300 ms timeout is shorter than the 500 ms load. At 300 ms the app navigates, "none"
        // fires and the dialog closes. The ad that lands at 500 ms is kept ready but not shown.
        loadAndShow(timeout = 300)
        idle(300)
        assertEquals(listOf("navigate", "none"), events)
        assertFalse(dialog().isShowing)
        idle(200)
        assertEquals(listOf("navigate", "none"), events)
        assertTrue(utils.isReady("inter-1"))
    }

    @Test
    fun ifLoadedVariantsNeedAReadyAdAndPauseCancelsTheShow() {
        val show = { events += "show" }
        val none = { events += "none" }
        // No ad is loaded here, so none of these three calls opens a dialog. All five events
        // arrive without any idling.
        utils.showDialogBeforeInterstitialAdIfLoaded("inter-1", true, fullScreenAdNotAvailable = none)
        utils.showDialogBeforeInterstitialAdIfLoadedForActivity("inter-1", true,
            readyToNavigate = { events += "navigate" }, fullScreenAdNotAvailable = none)
        utils.showDialogBeforeInterstitialAd("inter-1", true,
            readyToNavigate = { events += "navigate" }, fullScreenAdNotAvailable = none)
        assertEquals(listOf("none", "none", "navigate", "navigate", "none"), events)
        assertEquals(null, dialog())

        events.clear()
        utils.loadInterstitialAd("inter-1", true)
        idle(500)
        utils.showDialogBeforeInterstitialAdIfLoaded("inter-1", true, delays = 700, fullScreenAdShow = show)
        assertTrue(dialog() is LoadingAdDialog)
        // Pausing during the 700 ms delay cancels the show, so no event fires. After resume, a
        // fresh call shows once its delay has passed.
        activity.pause()
        idle(700)
        assertEquals(listOf<String>(), events)
        activity.resume()
        utils.showDialogBeforeInterstitialAdIfLoaded("inter-1", true, delays = 700, fullScreenAdShow = show)
        idle(700)
        assertEquals(listOf("show"), events)
    }
}
