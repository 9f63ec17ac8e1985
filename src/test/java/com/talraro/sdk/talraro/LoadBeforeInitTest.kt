/*
 * Checks that banner, rewarded and both interstitial loads fail while the SDK is uninitialized,
 * each through its own callback. After initialize, the interstitial created with setReloadAd(true)
 * loads by itself. The one created with setReloadAd(false) never reloads. The retry is absent
 * after 29 seconds and present by 30.5.
 */
package com.talraro.sdk.talraro

import android.app.Activity
import android.widget.FrameLayout
import com.talraro.sdk.talraro.banner_ads.BannerAdUtils
import com.talraro.sdk.talraro.callbacks.BannerAdCallbacks
import com.talraro.sdk.talraro.callbacks.FullScreenAdListener
import com.talraro.sdk.talraro.callbacks.RewardCallbacks
import com.talraro.sdk.talraro.intertesialAds.InterstitialAdType
import com.talraro.sdk.talraro.intertesialAds.InterstitialAdUtils
import com.talraro.sdk.talraro.rewarded_ads.RewardAdUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Its own class: the SDK must not have been initialized in this JVM. */
@RunWith(RobolectricTestRunner::class)
class LoadBeforeInitTest {
    @Test
    fun loadsFailBeforeInitAndTheInterstitialRetriesOnlyWhenRescheduled() {
        val app = deviceReady()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = mutableListOf<String>()
        val container = FrameLayout(activity)
        activity.setContentView(container)
        // The banner reports twice: first onAdFailedToLoad, then onAdFailed with the code and
        // message text.
        BannerAdUtils(activity, "Home").setPreCache(true).loadBanner("banner-1", true, container, null,
            object : BannerAdCallbacks {
                override fun onAdFailedToLoad() { events += "banner failed" }
                override fun onAdFailed(message: String?) { events += "banner $message" }
            })
        RewardAdUtils(activity, "Home").loadRewardAd("reward-1", true, object : RewardCallbacks {
            override fun onAdFailed(message: String?) { events += "reward $message" }
        })
        // Only the DEFAULT_AD instance is built with setReloadAd(true). NEW_INSTANCE_AD gets
        // false, which is why only the first comes back later.
        for (type in listOf(InterstitialAdType.DEFAULT_AD, InterstitialAdType.NEW_INSTANCE_AD)) {
            InterstitialAdUtils(activity, "Home").setReloadAd(type == InterstitialAdType.DEFAULT_AD)
                .loadInterstitialAd("inter-1", true, adType = type,
                    adLoaded = { events += "$type loaded" }, adFaileds = { events += "$type failed" })
        }
        // Runs the posted failures. The expected list follows the order the loads were started.
        idle()
        assertEquals(listOf(
            "banner failed", "banner code=-1 message=MCSDK is not initialized",
            "reward code=-1 message=MCSDK is not initialized", "DEFAULT_AD failed", "NEW_INSTANCE_AD failed"
        ), events)

        events.clear()
        TalraRoInitializer.initialize(app, "app-id", "app-key", false)
        // After 29 seconds of looper time no retry has happened, so the list is still empty.
        idle(29_000)
        assertEquals(listOf<String>(), events)
        // By 30.5 seconds only the reload-enabled DEFAULT_AD has loaded. NEW_INSTANCE_AD is never
        // retried.
        idle(1_500)
        assertEquals(listOf("DEFAULT_AD loaded"), events)
    }
}
