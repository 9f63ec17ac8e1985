/*
 * Checks that setPurchased(true) blocks interstitials. A show reports not available and opens no
 * dialog. A load calls adValidate instead of adLoaded. After setPurchased(false), the ad loaded
 * before the purchase shows again.
 */
package com.talraro.sdk.talraro

import android.app.Activity
import com.talraro.sdk.talraro.constants.AppUtils
import com.talraro.sdk.talraro.intertesialAds.InterstitialAdUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    @Test
    fun purchaseBlocksLoadAndShowUntilCleared() {
        TalraRoInitializer.initialize(deviceReady(), "app-id", "app-key", false)
        idle()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ads = InterstitialAdUtils(activity, "Home")
        val seen = mutableListOf<String>()
        // Each load reports "loaded" on success or "blocked" when adValidate fires for a premium
        // user.
        fun load() = ads.loadInterstitialAd("inter-key", true, adLoaded = { seen += "loaded" }, adValidate = { seen += "blocked" })

        // 600 ms of looper time lets the first load finish before the purchase.
        load()
        idle(600)
        TalraRoAds.setPurchased(true)
        assertTrue(AppUtils.isPremiumUser())
        ads.showInterstitialAd("inter-key", true, fullScreenAdShow = { seen += "shown" }, fullScreenAdNotAvailable = { seen += "not available" })
        // No dialog was ever created, since the show was refused before any ad view.
        assertNull(ShadowDialog.getLatestDialog())
        load()
        idle(600)
        // "loaded" comes from before the purchase; the other two come from the refused show and
        // the refused load.
        assertEquals(listOf("loaded", "not available", "blocked"), seen)

        TalraRoAds.setPurchased(false)
        assertFalse(AppUtils.isPremiumUser())
        // No new load is run. The ad from the first load is still held and shows at once.
        ads.showInterstitialAd("inter-key", true, fullScreenAdShow = { seen += "shown" })
        assertEquals("shown", seen.last())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
