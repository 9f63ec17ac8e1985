/*
 * Tests RemoteConfiguration and AppUpdateUtils.fetchAppRemotes against server values held in a
 * properties file, whose path goes in SERVER_FILE_PROPERTY. noServer clears that property after
 * each test. initializeConfig loads the defaults, fetches, and passes the named key's value to its
 * success callback. Typed getters read the fetched values. The JSON under ad_sdk_json_1 fills the
 * package-level update and transfer settings. The second test covers the bundled defaults, broken
 * and empty JSON, a failed fetch, a finishing activity and the release-build minimum fetch
 * interval.
 */
package com.talraro.sdk.talraro.remote_config

import androidx.fragment.app.FragmentActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig.SERVER_FILE_PROPERTY
import com.talraro.sdk.R
import com.talraro.sdk.talraro.constants.AppUtils
import com.talraro.sdk.talraro.deviceReady
import com.talraro.sdk.talraro.idle
import com.talraro.sdk.talraro.in_app_update.AppUpdateUtils
import com.talraro.sdk.talraro.in_app_update.app_transfer_dialog_design
import com.talraro.sdk.talraro.in_app_update.app_transfer_flexible
import com.talraro.sdk.talraro.in_app_update.is_show_app_transfer_alert
import com.talraro.sdk.talraro.in_app_update.updated_version_app_url
import com.talraro.sdk.talraro.in_app_update.val_in_app_update_dialog_design
import com.talraro.sdk.talraro.in_app_update.val_in_app_update_flexible
import java.io.File
import java.lang.ref.WeakReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    /**
     * Built during construction, after deviceReady. JUnit makes a new instance per test, so each
     * test gets its own activity.
     */
    private val activity = deviceReady().let { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }
    private val answers = mutableListOf<String>()
    private val url = "https://play.google.com/store/apps/details?id=com.next.app"

    /** The values the remote config server holds, as the stand-in reads them. */
    private fun server(vararg entries: String) {
        // One key=value entry per line. The file is deleted when the JVM exits.
        val file = File.createTempFile("remote", ".properties").apply { deleteOnExit() }
        file.writeText(entries.joinToString("\n"))
        System.setProperty(SERVER_FILE_PROPERTY, file.path)
    }

    private fun fetchSdkSettings() {
        // Applies ad_sdk_json_1 to the package-level settings. The idle lets the fetch finish
        // before they are read.
        AppUpdateUtils.fetchAppRemotes(WeakReference(activity))
        idle()
    }

    @After
    fun noServer() {
        System.clearProperty(SERVER_FILE_PROPERTY)
    }

    @Test
    fun fetchesValuesAndTheSdkSettings() {
        server("limit=5", "ratio=0.25", "enabled=true", "ad_sdk_json_1={\"updateModel\":{\"val_in_app_update_flexible\":false," +
            "\"val_in_app_update_dialog_design\":3},\"transferModel\":{\"is_show_app_transfer_alert\":true," +
            "\"updated_version_app_url\":\"$url\",\"app_transfer_dialog_design\":2}}")
        val config = RemoteConfiguration(activity)
        // The success callback receives the value of "limit" as a string, so answers becomes
        // ["5"]. A failure callback would add its message instead.
        config.initializeConfig(R.xml.ads_sdk_remote_config_defaults, "limit", { answers += it }, { answers += "$it" })
        idle()
        assertEquals(listOf("5"), answers)
        // The same fetched values are read back as a Long, a Double and a Boolean.
        assertEquals(5L, config.getRemoteConfigLong("limit"))
        assertEquals(0.25, config.getRemoteConfigDouble("ratio")!!, 0.0)
        assertEquals(true, config.getRemoteConfigBoolean("enabled"))

        fetchSdkSettings()
        assertEquals(false, val_in_app_update_flexible)
        assertEquals(3L, val_in_app_update_dialog_design)
        assertEquals(true, is_show_app_transfer_alert)
        assertEquals(url, updated_version_app_url)
        assertEquals(2L, app_transfer_dialog_design)
        // app_transfer_flexible is absent from the JSON, so it takes its default of 0.
        assertEquals(0L, app_transfer_flexible)
    }

    @Test
    fun fallbacksForMissingBrokenOrFailedSettings() {
        // No server values: the SDK's bundled defaults are used.
        val config = RemoteConfiguration(activity)
        config.initializeSDKConfig("ad_sdk_json_1", { answers += it }, { answers += "$it" })
        idle()
        // The callback receives the raw JSON string of the bundled default, which starts with the
        // update model.
        assertTrue(answers.single().startsWith("{\"updateModel\":{\"val_in_app_update_flexible\":true"))
        // Broken JSON keeps the settings as they were; an empty object gives each default.
        val_in_app_update_dialog_design = 5
        // After the value is preset to 5, unparsable JSON leaves it at 5.
        server("ad_sdk_json_1=not json")
        fetchSdkSettings()
        assertEquals(5L, val_in_app_update_dialog_design)
        server("ad_sdk_json_1={}")
        fetchSdkSettings()
        // The empty object resets each setting to its default: true, 0, false, the empty string, 0
        // and 1.
        assertEquals(listOf(true, 0L, false, "", 0L, 1L), listOf(val_in_app_update_flexible, val_in_app_update_dialog_design,
            is_show_app_transfer_alert, updated_version_app_url, app_transfer_flexible, app_transfer_dialog_design))
        // A failed fetch reaches onFailure; a finishing activity hears nothing.
        answers.clear()
        // No file exists at this path, so the fetch fails and onFailure adds "failed".
        System.setProperty(SERVER_FILE_PROPERTY, "/absent/remote.properties")
        config.initializeConfig(R.xml.ads_sdk_remote_config_defaults, "limit", { answers += it }, { answers += "failed" })
        idle()
        activity.finish()
        // After finish, neither callback runs, so answers holds just one "failed".
        config.initializeConfig(R.xml.ads_sdk_remote_config_defaults, "limit", { answers += it }, { answers += "failed" })
        idle()
        assertEquals(listOf("failed"), answers)
        // Release builds fetch at most every hour (app) or six hours (SDK) when given no interval.
        AppUtils.setDebug(false)
        // An interval of 0 means none was given. The release build then uses 3600 s for the app
        // config and 21600 s for the SDK config, as the library's log shows.
        config.initializeConfig(R.xml.ads_sdk_remote_config_defaults, "limit", {}, {}, 0)
        config.initializeSDKConfig("ad_sdk_json_1", {}, {}, 0)
        assertEquals(listOf("Minimum fetch interval: 3600 s", "Minimum fetch interval: 21600 s"),
            ShadowLog.getLogsForTag("FirebaseRemoteConfig").map { it.msg }.takeLast(2))
    }
}
