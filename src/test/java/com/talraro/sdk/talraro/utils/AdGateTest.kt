package com.talraro.sdk.talraro.utils

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.talraro.sdk.talraro.TalraRoAds
import com.talraro.sdk.talraro.deviceReady
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Walks TalraRoAdGate.canLoad through each condition it needs: a registered network observer
 * reporting a validated network, WebView checked, the remote flag on, no purchase, and an activity
 * that is null or not destroyed. It then feeds network changes to the observer's
 * ConnectivityManager callback and checks the derived connectivity state, ending by unregistering.
 */
@RunWith(RobolectricTestRunner::class)
class AdGateTest {
    @Test
    fun gateNeedsValidatedNetworkWebViewRemoteFlagNoPurchaseAndLiveActivity() {
        val app = deviceReady()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        fun canLoad(remote: Boolean = true, act: Activity? = activity) =
            TalraRoAdGate.canLoad(app, remote, act, "Home", "Banner")

        assertFalse(canLoad()) // the network is unknown until the observer is registered
        // WebView is checked here, before canLoad is expected to pass.
        TalraRoAdGate.checkWebViewEnabled(app)
        app.registerNetworkObserver()
        assertTrue(runBlocking { app.checkWebViewEnabled() })
        assertTrue(canLoad())
        // A null activity passes; only a destroyed one closes the gate.
        assertTrue(canLoad(act = null))
        assertTrue(isNetworkConnected())
        assertEquals(TalraRoConnectivityState.VALIDATED, currentConnectivityState())

        assertFalse(canLoad(remote = false))
        assertFalse(canLoad(act = Robolectric.buildActivity(Activity::class.java).setup().destroy().get()))
        TalraRoAds.setPurchased(true)
        assertFalse(canLoad())
        TalraRoAds.setPurchased(false)

        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        // single() fails unless registering added exactly one callback.
        val callback = shadowOf(cm).networkCallbacks.single()
        // Another network, seen last, is lost while the validated active one stays.
        val other = cm.allNetworks.first { it != network }
        callback.onAvailable(other)
        callback.onLost(other)
        assertEquals(TalraRoConnectivityState.VALIDATED, currentConnectivityState())

        // The network drops to a captive portal (internet, not validated), then is lost.
        val limited = ShadowNetworkCapabilities.newInstance()
        shadowOf(limited).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        callback.onCapabilitiesChanged(network, limited)
        // INTERNET without VALIDATED maps to LIMITED, which counts as not connected and closes the
        // gate.
        assertEquals(TalraRoConnectivityState.LIMITED, currentConnectivityState())
        assertFalse(isNetworkConnected())
        assertFalse(canLoad())
        callback.onLost(network)
        // Losing the active network gives UNAVAILABLE.
        assertEquals(TalraRoConnectivityState.UNAVAILABLE, currentConnectivityState())

        unregisterNetworkObserver()
        // Unregistering removes the callback from ConnectivityManager.
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }
}
