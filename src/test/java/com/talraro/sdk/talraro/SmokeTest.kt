package com.talraro.sdk.talraro

import android.app.Activity
import com.talraro.sdk.R
import com.talraro.sdk.talraro.utils.LoadingAdDialog
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun runs() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val v = android.view.LayoutInflater.from(a).inflate(R.layout.loading_ads_dialog_sdk, null)
        assertTrue(v.findViewById<android.view.View>(R.id.topText) != null)
    }
}
