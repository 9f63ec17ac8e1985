/*
 * Traces the app open ad that OpenAppHowToUse.appOpen sets up, on return from the background.
 * After 5 s away a WelcomeBackDialog appears with a countdown and a hidden dismiss button. One
 * second later the ad shows in container and InterstitialState.isShowingOpenAppAd is set. After 4
 * s more the dismiss button shows, and clicking it closes the dialog and clears
 * isOpenAdDialogShowing.
 */
package com.talraro.sdk.talraro.open_app_ad

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.talraro.sdk.R
import com.talraro.sdk.talraro.howtouse.OpenAppHowToUse
import com.talraro.sdk.talraro.idle
import com.talraro.sdk.talraro.processLifecycleReady
import com.talraro.sdk.talraro.sdkReady
import com.talraro.sdk.talraro.texts
import com.talraro.sdk.talraro.utils.InterstitialState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OpenAppAdTest {
    @Test
    fun returnShowsWelcomeBackCountdownThenTheAd() {
        val app = sdkReady()
        processLifecycleReady(app)
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        val container = FrameLayout(screen.get()).also(screen.get()::setContentView)
        OpenAppHowToUse.appOpen(app, "open-id", container)
        // Setting it up shows nothing while the app stays in the foreground.
        assertEquals(null, ShadowDialog.getLatestDialog())

        screen.pause().stop()
        idle(5000)
        screen.restart().resume()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as WelcomeBackDialog
        assertTrue(dialog.isShowing)
        // The countdown reads 4 or 5, depending on how much of its first second has passed when it
        // is read.
        assertTrue(dialog.findViewById<TextView>(R.id.tvCountDown)!!.text.toString().toInt() in 4..5)
        val dismiss = dialog.findViewById<View>(R.id.btnDismiss)!!
        assertEquals(View.GONE, dismiss.visibility)

        idle(1000)
        // One second after the dialog, the ad has been shown into container.
        assertEquals(listOf("Close", "splash"), container.texts())
        assertTrue(InterstitialState.isShowingOpenAppAd)
        idle(4000)
        // The dismiss button becomes visible only 5 s after the dialog appeared.
        assertEquals(View.VISIBLE, dismiss.visibility)
        dismiss.performClick()
        assertFalse(dialog.isShowing)
        assertFalse(isOpenAdDialogShowing)
    }
}
