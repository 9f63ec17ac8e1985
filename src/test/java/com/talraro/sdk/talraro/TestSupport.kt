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

/** The texts a user reads in a view and its children, in layout order. */
fun android.view.View.texts(): List<String> =
    if (this is android.view.ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() }
    else listOfNotNull((this as? android.widget.TextView)?.text?.toString()?.takeIf { it.isNotEmpty() })

/** Taps the view that shows the given text, as a user would. */
fun android.view.View.tap(text: String) {
    val found = ArrayList<android.view.View>()
    findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT)
    found.first { (it as android.widget.TextView).text == text }.performClick()
}

/** Attaches ProcessLifecycleOwner to the app, as androidx.startup does in a real app, so activities drive it. */
fun processLifecycleReady(app: Application) {
    androidx.lifecycle.ProcessLifecycleOwner::class.java
        .getMethod("init\$lifecycle_process_release", android.content.Context::class.java).invoke(null, app)
}
