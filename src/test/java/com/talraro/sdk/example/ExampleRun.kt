/*
 * Starts ExampleApplication, which readies the device and initializes the SDK, then builds
 * ExampleActivity. It prints the init state, the banner view and its size, and the interstitial
 * dialog's texts. It then taps Close and prints whether the dialog went away.
 */
package com.talraro.sdk.example

import com.talraro.sdk.talraro.TalraRoInitializer
import com.talraro.sdk.talraro.idle
import com.talraro.sdk.talraro.tap
import com.talraro.sdk.talraro.texts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Runs the example app under Robolectric and prints what happens, one line a step. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleRun {
    @Test
    fun run() {
        // Runs what initialization posted to the main looper, so isInitialized reflects the
        // finished start.
        idle()
        println("init: initialized=${TalraRoInitializer.isInitialized()}")
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // A second of looper time lets the banner load and the interstitial load and show.
        idle(1000)
        val banner = activity.bannerContainer.getChildAt(0)
        println("banner: ${banner?.javaClass?.simpleName} in its container, ${banner?.width}x${banner?.height} px")
        val dialog = ShadowDialog.getLatestDialog()
        val screen = dialog.window!!.decorView
        println("interstitial: shown=${dialog.isShowing} showing ${screen.texts()}")
        // Finds a TextView whose text is exactly "Close"; if there is none, first throws
        // NoSuchElementException.
        screen.tap("Close")
        idle()
        println("interstitial: dismissed=${!dialog.isShowing}")
    }
}
