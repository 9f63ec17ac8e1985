package com.talraro.sdk.talraro

import android.app.Application
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.google.firebase.FirebaseApp
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** What a device and the host app give the SDK: a validated network, WebView and Firebase. */
fun deviceReady(validated: Boolean = true, app: Application = RuntimeEnvironment.getApplication()): Application {
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    FirebaseApp.initializeApp(app)
    return app
}

/** Runs the main looper for the given time, as a device would while the user waits. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** deviceReady(), then the SDK initialized with debug logs on, as an app does at start. */
fun sdkReady(): Application = deviceReady().also {
    TalraRoInitializer.initialize(it, "app-id", "app-key", true)
    idle()
}

/** Closes the dialog on top (e.g. a full-screen ad) and runs what its dismissal posts. */
fun closeDialog() {
    org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss()
    idle()
}

/** Runs the main looper until the condition holds, for work that the SDK finishes on other threads. */
fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "not reached in $timeoutMs ms" }
        idle(10)
        Thread.sleep(10)
    }
}

/** The names of the Firebase Analytics events logged so far (the stand-in logs each under tag "FA"). */
fun analyticsEvents(): List<String> =
    ShadowLog.getLogsForTag("FA").map { it.msg.substringAfter("name=").substringBefore(",") }
