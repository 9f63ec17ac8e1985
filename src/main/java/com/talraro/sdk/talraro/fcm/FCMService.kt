/*
 * Intercepts incoming push messages, pulls the notification entries out of the intent extras or a
 * RemoteMessage, and posts a local notification in place of the default handling. Both entry
 * points, handleIntent and onMessageReceived, build a NotificationPayload. They keep the non-blank
 * values of known or gcm-prefixed keys, then map those onto fixed keys such as title, desc and
 * featureUrl. All the work is queued on one shared single-thread daemon executor, so notifications
 * are built and posted one at a time, in the order they were queued. Posting happens only after
 * the permission check passes, and the payload decides whether a custom-layout or a normal
 * notification is shown.
 */
package com.talraro.sdk.talraro.fcm

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.annotation.Keep
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.utils.tryCatch
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

@Keep
class FCMService : FirebaseMessagingService() {

    private companion object {
        /**
         * Passed as both the channel ID and the third argument to each NotificationUtils call in
         * showNotification.
         */
        const val channelID = "the_it_zon"
        const val channelName = "FCM Channel"
        /**
         * Lives in the companion, so every instance of the service shares it, and tasks from
         * handleIntent and onMessageReceived run one after another on a single thread.
         */
        private val notificationExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "ITZ-FCM-Notification").apply {
                // Daemon, so a queued or running task does not keep the process's JVM from
                // exiting.
                isDaemon = true
            }
        }
        /**
         * If any of these keys carries a non-blank value, the payload takes the custom-layout path
         * in showNotification; gcm-prefixed keys alone lead to the normal notification.
         */
        private val customDesignKeys = setOf(
            "title",
            "subTitle",
            "desc",
            "appLinkUrl",
            "iconUrl",
            "featureUrl",
            "notificationDesign"
        )
        /**
         * Explicit keys accepted as notification data; the gcm entries here are also matched by
         * the prefix checks in isNotificationKey.
         */
        private val notificationKeys = setOf(
            "title",
            "subTitle",
            "desc",
            "appLinkUrl",
            "iconUrl",
            "featureUrl",
            "notificationDesign",
            "gcm.n.title",
            "gcm.notification.title",
            "gcm.n.body",
            "gcm.notification.body",
            "gcm.n.image",
            "gcm.n.image_url",
            "gcm.notification.image",
            "gcm.notification.image_url",
            "gcm.n.icon",
            "gcm.notification.icon",
            "gcm.n.link",
            "gcm.notification.link",
            "gcm.n.link_android",
            "gcm.notification.link_android",
            "google.c.a.c_l"
        )
    }

    /**
     * Extras that look like an FCM message and hold at least one notification key are handled here
     * and never reach super.handleIntent, so the default dispatch does not run for them; any other
     * intent falls through to it.
     */
    override fun handleIntent(intent: Intent?) {
        try {
            val bundle = intent?.extras
            val hasPayload = hasNotificationPayload(bundle)
            if (!isFcmIntent(bundle) || !hasPayload) {
                super.handleIntent(intent)
                return
            }

            // Copies the extras before handing them to the executor thread, so the task reads its
            // own Bundle instead of the intent's instance.
            val safeBundle = Bundle(bundle)
            executeNotificationTask {
                handleSdkNotification(safeBundle)
            }
        } catch (throwable: Throwable) {
            Logger.log(Level.ERROR, Category.FCM, "exception handling FCM intent:${throwable.message}", throwable)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Example: a data-only message {"foo":"bar"} normalizes to an empty map and goes to the
        // default handler, while one with a notification title yields {"title": ...} and is
        // handled locally.
        val payload = extractNotificationPayload(message)
        if (payload.data.isEmpty()) {
            super.onMessageReceived(message)
            return
        }

        executeNotificationTask {
            // Exceptions are caught inside the task, so they are logged on the executor thread
            // instead of escaping from it.
            try {
                Logger.log(Level.DEBUG, Category.FCM, "Handling RemoteMessage notification locally")
                handleNotificationPayload(payload)
            } catch (throwable: Throwable) {
                Logger.log(Level.ERROR, Category.FCM, "exception handling RemoteMessage:${throwable.message}", throwable)
            }
        }
    }

    /**
     * If the executor refuses the work, the notification is dropped and only a log entry remains.
     */
    private fun executeNotificationTask(task: () -> Unit) {
        try {
            notificationExecutor.execute { task() }
        } catch (rejected: RejectedExecutionException) {
            Logger.log(Level.ERROR, Category.FCM, "FCM notification executor rejected task:${rejected.message}", rejected)
        } catch (throwable: Throwable) {
            Logger.log(Level.ERROR, Category.FCM, "exception scheduling FCM notification task:${throwable.message}", throwable)
        }
    }

    /**
     * The presence of any one of these four keys is enough; their values are not checked.
     */
    private fun isFcmIntent(bundle: Bundle?): Boolean {
        if (bundle == null) return false

        return bundle.containsKey("from") ||
                bundle.containsKey("google.message_id") ||
                bundle.containsKey("gcm.n.e") ||
                bundle.containsKey("gcm.notification.e")
    }

    private fun handleSdkNotification(bundle: Bundle) {
        try {
            val payload = extractNotificationPayload(bundle)
            Logger.log(Level.DEBUG, Category.FCM, "Handling FCM notification locally")
            handleNotificationPayload(payload)
        } catch (throwable: Throwable) {
            Logger.log(Level.ERROR, Category.FCM, "exception posting FCM notification:${throwable.message}", throwable)
        }
    }

    private fun handleNotificationPayload(payload: NotificationPayload) {
        // An empty normalized payload returns here without a permission check or a notification.
        if (payload.data.isEmpty()) return

        canPostNotification {
            Logger.log(Level.DEBUG, Category.FCM, "can post notifications")
            showNotification(payload)
        }
    }

    /**
     * Filters by isNotificationKey and drops values whose toString is blank; useCustomDesign is
     * computed from the raw keys, while data holds the normalized ones.
     */
    private fun extractNotificationPayload(bundle: Bundle?): NotificationPayload {
        if (bundle == null) return NotificationPayload()

        val data = linkedMapOf<String, String>()
        bundle.keySet()
            .filter { isNotificationKey(it) }
            .forEach { key ->
                bundle.get(key)?.toString()?.takeIf { it.isNotBlank() }?.let { value ->
                    data[key] = value
                }
            }
        if (data.isNotEmpty()) {
            Logger.log(Level.DEBUG, Category.FCM, "FCM notification keys:${data.keys.joinToString()}")
        }
        return NotificationPayload(
            data = normalizeNotificationData(data),
            useCustomDesign = data.keys.any { isCustomDesignKey(it) }
        )
    }

    /**
     * Checks keys only, so extras whose notification keys all hold blank values still pass and end
     * as an empty payload, which handleNotificationPayload ignores.
     */
    private fun hasNotificationPayload(bundle: Bundle?): Boolean {
        if (bundle == null) return false

        return bundle.keySet().any { isNotificationKey(it) }
    }

    private fun isNotificationKey(key: String): Boolean {
        return key in notificationKeys ||
                key.startsWith("gcm.n.") ||
                key.startsWith("gcm.notification.")
    }

    /**
     * Unlike the Bundle overload, this one does not filter by isNotificationKey; normalization
     * still keeps only its fixed keys.
     */
    private fun extractNotificationPayload(data: Map<String, String>): NotificationPayload {
        val filteredData = data.filterValues { it.isNotBlank() }
        return NotificationPayload(
            data = normalizeNotificationData(filteredData),
            useCustomDesign = filteredData.keys.any { isCustomDesignKey(it) }
        )
    }

    /**
     * Example: data title "A" plus notification title "B" gives title=A and gcm.n.title=B, and
     * normalization picks "title" first, so the data value "A" wins.
     */
    private fun extractNotificationPayload(message: RemoteMessage): NotificationPayload {
        val mergedData = message.data.toMutableMap()
        val notification = message.notification

        // Writing under gcm.n. keys overwrites any data entry with the same key, so the
        // notification block takes precedence over data for that spelling.
        notification?.title?.takeIf { it.isNotBlank() }?.let { mergedData["gcm.n.title"] = it }
        notification?.body?.takeIf { it.isNotBlank() }?.let { mergedData["gcm.n.body"] = it }
        notification?.imageUrl?.toString()?.takeIf { it.isNotBlank() }?.let {
            mergedData["gcm.n.image"] = it
        }
        notification?.icon?.takeIf { it.isNotBlank() }?.let { mergedData["gcm.n.icon"] = it }

        return extractNotificationPayload(mergedData)
    }

    /**
     * Each output key takes the first non-blank source in the listed order, and a key with no
     * source is left out, so {"gcm.n.link":"x","gcm.n.link_android":"y"} gives appLinkUrl=y.
     */
    private fun normalizeNotificationData(data: Map<String, String>): Map<String, String> {
        val normalized = linkedMapOf<String, String>()

        firstValue(data, "title", "gcm.n.title", "gcm.notification.title")?.let {
            normalized["title"] = it
        }
        // google.c.a.c_l fills subTitle only when subTitle itself is missing or blank.
        firstValue(data, "subTitle", "google.c.a.c_l")?.let {
            normalized["subTitle"] = it
        }
        firstValue(data, "desc", "gcm.n.body", "gcm.notification.body")?.let {
            normalized["desc"] = it
        }
        firstValue(
            data,
            "appLinkUrl",
            "gcm.n.link_android",
            "gcm.notification.link_android",
            "gcm.n.link",
            "gcm.notification.link"
        )?.let {
            normalized["appLinkUrl"] = it
        }
        firstValue(data, "iconUrl", "gcm.n.icon", "gcm.notification.icon")?.let {
            normalized["iconUrl"] = it
        }
        firstValue(
            data,
            "featureUrl",
            "gcm.n.image",
            "gcm.n.image_url",
            "gcm.notification.image",
            "gcm.notification.image_url"
        )?.let {
            normalized["featureUrl"] = it
        }
        firstValue(data, "notificationDesign")?.let {
            normalized["notificationDesign"] = it
        }

        return normalized
    }

    /**
     * Returns the first non-blank value in the order the keys are given, or null when none has
     * one.
     */
    private fun firstValue(data: Map<String, String>, vararg keys: String): String? {
        return keys.firstNotNullOfOrNull { key ->
            data[key]?.takeIf { it.isNotBlank() }
        }
    }

    private fun isCustomDesignKey(key: String): Boolean {
        return key in customDesignKeys
    }

    /**
     * data holds only normalized keys; useCustomDesign reflects the raw keys before normalization.
     */
    private data class NotificationPayload(
        val data: Map<String, String> = emptyMap(),
        val useCustomDesign: Boolean = false
    )

    private fun canPostNotification(callback: () -> Unit) {
        if (isNotificationPermissionAllowed()) {
            callback()
        } else {
            Logger.log(Level.DEBUG, Category.FCM, "can't post notifications permission not allowed or notifications disabled")
        }
    }

    /**
     * A null result from tryCatch counts as not allowed. From API 33 only the POST_NOTIFICATIONS
     * runtime permission is checked.
     */
    private fun isNotificationPermissionAllowed(): Boolean {
        return tryCatch {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED
            } else {
                checkNotificationPermissionBelow13()
            }
        } ?: false
    }

    private fun checkNotificationPermissionBelow13(): Boolean {
        // From API 26 up to 32 the app-level notifications-enabled setting decides; below API 26
        // posting is treated as allowed without any check.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManagerCompat = NotificationManagerCompat.from(this)
            notificationManagerCompat.areNotificationsEnabled()
        } else {
            true
        }
    }

    /**
     * Only logs the refresh; the token itself is neither logged nor stored here.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Logger.log(Level.DEBUG, Category.FCM, "FCM token refreshed")
    }

    private fun showNotification(payload: NotificationPayload) {
        tryCatch {
            val notificationModel = FcmHelper.getNotificationModel(payload.data)
            FcmHelper.logMessage(notificationModel)

            // A notification is posted only if the model has a non-empty title or body; otherwise
            // the model is just logged.
            if (!notificationModel.title.isNullOrEmpty() || !notificationModel.body.isNullOrEmpty()) {
                val context = applicationContext
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                // A new random id is drawn for each notification instead of reusing a fixed id.
                val notificationId = Random().nextInt()
                if (payload.useCustomDesign) {
                    // A missing design or feature URL is passed on as an empty string.
                    val notificationDesign = notificationModel.notificationDesign ?: ""
                    val featureImageUrl = notificationModel.featureUrl ?: ""
                    val collapsedAndExpandedLayout = FcmHelper.getCollapsedAndExpandedNotification(
                        notificationDesign,
                        featureImageUrl
                    )
                    val collapsedLayout = collapsedAndExpandedLayout.first
                    val expandedLayout = collapsedAndExpandedLayout.second

                    // If the NOTIFICATION_SERVICE lookup does not yield a NotificationManager,
                    // nothing is posted.
                    notificationManager?.let {
                        NotificationUtils.showCustomNotification(
                            context,
                            it,
                            channelID,
                            channelName,
                            channelID,
                            notificationModel,
                            expandedLayout,
                            collapsedLayout,
                            notificationId
                        )
                    }
                } else {
                    notificationManager?.let {
                        NotificationUtils.showNormalNotification(
                            context,
                            it,
                            channelID,
                            channelName,
                            channelID,
                            notificationModel,
                            notificationId
                        )
                    }
                }
            }
        }
    }
}
