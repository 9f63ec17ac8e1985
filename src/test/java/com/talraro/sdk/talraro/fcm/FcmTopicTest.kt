/*
 * Tests topic subscription. subscribeToTopic is expected to join a versioned topic
 * ("name_version_") and the plain one, with a ".debug" suffix when debug topics are on, and to
 * report once to the caller. Results are read from ITZ_FCM log lines. Without the notification
 * permission a subscribe turns into unsubscribes, and without a validated network the call only
 * logs its refusal.
 */
package com.talraro.sdk.talraro.fcm

import android.Manifest.permission.POST_NOTIFICATIONS
import com.talraro.sdk.talraro.deviceReady
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FcmTopicTest {
    private val app = deviceReady().also { shadowOf(it).grantPermissions(POST_NOTIFICATIONS) }
    private val answers = mutableListOf<String>()

    init {
        Logger.enableLogging()
        // Each test starts with production topic names.
        FcmHelper.setDebugTopics(false)
    }

    private fun fcmLog() = ShadowLog.getLogsForTag("ITZ_FCM").map { it.msg }
    private fun waitForLog(line: String) = waitFor { line in fcmLog() }

    @Test
    fun subscribesToTopicAndItsVersionTopic() {
        // Version 42 gives "news_42_" alongside "news", and success is reported once, not per
        // topic.
        FcmHelper.subscribeToTopic("news", 42, app, { answers += "subscribed" }, { answers += "failed: $it" })
        waitForLog("Successfully subscribed to topic news_42_")
        waitForLog("Successfully subscribed to topic news")
        assertEquals(listOf("subscribed"), answers)
    }

    @Test
    fun debugTopicsAndMissingPermissionOrNetwork() {
        FcmHelper.setDebugTopics(true)
        FcmHelper.subscribeToTopic("news", 42, app, { answers += "subscribed" })
        // With debug topics on, both topic names carry the ".debug" suffix.
        waitForLog("Successfully subscribed to topic news_42_.debug")
        FcmHelper.unSubscribeTopic("news", 42, app, { answers += "unsubscribed" })
        waitForLog("Successfully unsubscribed from topic news_42_.debug")
        waitForLog("Successfully unsubscribed from topic news.debug")
        assertEquals(listOf("subscribed", "unsubscribed"), answers)

        // Without the permission both topics are dropped; the caller hears nothing.
        ShadowLog.clear()
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        FcmHelper.subscribeToTopic("sport", 7, app, { answers += "subscribed" })
        waitForLog("Successfully unsubscribed from topic sport_7_.debug")
        // Without a validated network nothing changes.
        ShadowLog.clear()
        // Makes the network unvalidated, and the permission is granted again so only the network
        // blocks the call.
        deviceReady(validated = false)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        FcmHelper.subscribeToTopic("sport", 7, app, { answers += "subscribed" })
        waitForLog("No internet or notification permission not allowed")
        // Neither of the last two calls reached the callbacks.
        assertEquals(listOf("subscribed", "unsubscribed"), answers)
    }
}
