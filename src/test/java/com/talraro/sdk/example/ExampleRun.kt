package com.talraro.sdk.example

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talraro.sdk.talraro.TalraRoInitializer
import com.talraro.sdk.talraro.idle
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
        idle()
        println("init: initialized=${TalraRoInitializer.isInitialized()}")
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        idle(1000)
        val banner = activity.bannerContainer.getChildAt(0)
        println("banner: ${banner?.javaClass?.simpleName} in its container, ${banner?.width}x${banner?.height} px")
        val dialog = ShadowDialog.getLatestDialog()
        val texts = dialog?.window?.decorView?.let { texts(it) }.orEmpty()
        println("interstitial: shown=${dialog?.isShowing == true} showing ${texts}")
        texts(dialog.window!!.decorView, click = "Close")
        idle()
        println("interstitial: dismissed=${!dialog.isShowing}")
    }

    private fun texts(view: View, click: String? = null): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it), click) }
        is TextView -> listOf(view.text.toString()).also { if (it[0] == click) view.performClick() }
        else -> emptyList()
    }
}
