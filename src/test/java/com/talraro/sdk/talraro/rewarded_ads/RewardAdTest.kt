/*
 * Drives RewardAdUtils through load then show, load-and-show behind a loading dialog, a load
 * timeout, waiting on another screen's load, and refusals. Every callback and the reward runnable
 * are logged as strings in events, so each test can assert their exact order. The utils instance
 * is built lazily after sdkReady() and destroyed after each test. idle() advances time, and each
 * test relies on a load finishing within 500 ms of it.
 */
package com.talraro.sdk.talraro.rewarded_ads

import android.app.Activity
import com.talraro.sdk.talraro.callbacks.RewardCallbacks
import com.talraro.sdk.talraro.closeDialog
import com.talraro.sdk.talraro.idle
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
class RewardAdTest {
    private val events = mutableListOf<String>()
    private val callbacks = object : RewardCallbacks {
        override fun onAdLoaded() { events += "loaded" }
        override fun onAdFailed(message: String?) { events += "failed:$message" }
        override fun onAdValidate() { events += "validate" }
        override fun onAdShow() { events += "show" }
        override fun onAdDismiss() { events += "dismiss" }
        override fun onRewardEarned() { events += "earned" }
    }
    private val reward = Runnable { events += "reward" }
    private val utils by lazy {
        sdkReady()
        RewardAdUtils(Robolectric.buildActivity(Activity::class.java).setup().get(), "Shop")
    }
    private fun dialog() = ShadowDialog.getLatestDialog()

    @After
    fun closeAd() = utils.destroy()

    @Test
    fun loadsShowsAndRewards() {
        utils.loadRewardAd("reward-1", true, callbacks)
        idle(500)
        assertTrue(utils.isReady())
        // A different key finds nothing: after a validate callback, the failure reports the ad as
        // not loaded even though reward-1 is ready.
        utils.showRewardAd("reward-2", reward, callbacks)
        assertEquals(listOf("loaded", "validate", "failed:cannot show reward ad: is Ad loaded:false network available:true premium user:false web view enabled:true"), events)
        events.clear()
        // With no key the ready ad shows; closing it gives show, the reward runnable,
        // onRewardEarned, then dismiss, and leaves nothing ready.
        utils.showRewardAd(reward, callbacks)
        assertTrue(dialog().isShowing)
        closeDialog()
        assertEquals(listOf("show", "reward", "earned", "dismiss"), events)
        assertFalse(utils.isReady())
    }

    @Test
    fun loadAndShowWaitsBehindTheLoadingDialog() {
        utils.loadAndShowRewardAd("reward-1", true, onRewardEarned = reward, callbacks = callbacks)
        val loading = dialog() as LoadingAdDialog
        assertTrue(loading.isShowing)
        idle(500)
        assertFalse(loading.isShowing)
        closeDialog()
        assertEquals(listOf("loaded", "show", "reward", "earned", "dismiss"), events)
    }

    @Test
    fun timeoutFailsOnceAndTheLateAdShowsOnTheNextCall() {
        // A 300 ms timeout fails once at 300 ms, yet the load keeps running and still reports
        // loaded at 500 ms.
        utils.loadAndShowRewardAd("reward-1", true, 300, reward, callbacks)
        idle(300)
        assertEquals(listOf("failed:Rewarded load timeout"), events)
        assertFalse(dialog().isShowing)
        idle(200)
        assertEquals(listOf("failed:Rewarded load timeout", "loaded"), events)

        events.clear()
        // The ad is already loaded, so no second loaded arrives, but it still waits behind the
        // loading dialog for 1000 ms before showing.
        utils.loadAndShowRewardAd("reward-1", true, 300, reward, callbacks)
        assertTrue(dialog() is LoadingAdDialog)
        idle(999)
        assertEquals(listOf<String>(), events)
        idle(1)
        closeDialog()
        assertEquals(listOf("show", "reward", "earned", "dismiss"), events)
    }

    @Test
    fun aLoadInProgressIsAwaitedBehindTheDialog() {
        utils.loadRewardAd("reward-0", true, null)
        idle(500)
        // Another screen loads a key that this one never loaded itself.
        RewardAdUtils(Robolectric.buildActivity(Activity::class.java).setup().get(), "Game").loadRewardAd("reward-1", true, null)
        // The other instance started reward-1 with null callbacks, yet this wait delivers loaded
        // to this screen's callbacks, after 1000 ms.
        utils.loadAdShowRewardAdIfAlreadyInProgress("reward-1", true, onRewardEarned = reward, callbacks = callbacks)
        idle(999)
        assertEquals(listOf<String>(), events)
        idle(1)
        assertEquals(listOf("loaded", "show"), events)
        closeDialog()
    }

    @Test
    fun refusesBlankKeysAndShowsBeforeLoad() {
        // A blank key fails at once without any idle time, and the show then fails because nothing
        // is loaded.
        utils.loadRewardAd(" ", true, callbacks)
        utils.showRewardAd(reward, callbacks)
        assertEquals(listOf(
            "failed:can't load reward ad because placement id is blank", "validate",
            "failed:cannot show reward ad: is Ad loaded:false network available:true premium user:false web view enabled:true"
        ), events)
    }
}
