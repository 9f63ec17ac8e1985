/*
 * Checks that the review prompt is not shown while an interstitial is on screen. Once shown, the
 * prompt logs its submit event, and a later request shows nothing.
 */
package com.talraro.sdk.talraro.advert

import androidx.fragment.app.FragmentActivity
import com.talraro.sdk.talraro.analyticsEvents
import com.talraro.sdk.talraro.constants.AppUtils
import com.talraro.sdk.talraro.deviceReady
import com.talraro.sdk.talraro.idle
import com.talraro.sdk.talraro.utils.registerNetworkObserver
import com.talraro.sdk.talraro.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InAppReviewTest {
    @Test
    fun asksForReviewOnceAndNeverOverAnAd() {
        val app = deviceReady()
        app.registerNetworkObserver()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var shown = 0
        // With this flag set, askForReview returns without invoking the callback, so shown stays
        // 0.
        AppUtils.isShowingInterAd = true
        InAppReviewManager(activity) { shown++ }.askForReview()
        idle()
        assertEquals(0, shown)

        AppUtils.isShowingInterAd = false
        InAppReviewManager(activity) { shown++ }.askForReview()
        idle()
        assertEquals(1, shown)
        // The submit event is logged off the main thread, so the test polls until it appears.
        waitFor { "IAR_submit_successful_by_user" in analyticsEvents() }

        // After a completed review, a new manager's request shows nothing, so shown stays at 1.
        InAppReviewManager(activity) { shown++ }.askForReview()
        idle()
        assertEquals(1, shown)
    }
}
