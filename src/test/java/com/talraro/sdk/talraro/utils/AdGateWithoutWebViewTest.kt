/*
 * Turns off the WebView system feature and shows that, after initialization, the gate stays closed
 * even with a connected network, and that both WebView checks report false.
 */
package com.talraro.sdk.talraro.utils

import android.content.pm.PackageManager
import com.talraro.sdk.talraro.TalraRoInitializer
import com.talraro.sdk.talraro.deviceReady
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdGateWithoutWebViewTest {
    @Test
    fun noWebViewClosesTheGate() {
        val app = deviceReady()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, false)
        TalraRoInitializer.initialize(app, "app-id", "app-key", false)
        // The network is up, so the missing WebView alone closes the gate below.
        assertTrue(isNetworkConnected())
        assertFalse(TalraRoAdGate.canLoad(app, true, null, "Home", "Native"))
        assertFalse(runBlocking { app.checkWebViewEnabled() })
        assertFalse(app.isWebViewEnabled())
    }
}
