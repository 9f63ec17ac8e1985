/*
 * Manages Firebase Cloud Messaging topic subscriptions and turns incoming data payloads into the
 * pieces a custom notification needs. Subscribe and unsubscribe run on an IO coroutine, check
 * network (and, for subscribe, notification permission), and add a ".debug" suffix when the flag
 * in TalraRoFcmUtils is on. Only after the main topic call succeeds do they touch the paired
 * version-code topic. The payload helpers build a NotificationModel with a normalized app link,
 * pick layouts, load images by blocking on Glide, and strip the store prefix again to find the
 * target package.
 */
package com.talraro.sdk.talraro.fcm

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.FutureTarget
import com.google.firebase.messaging.FirebaseMessaging
import com.talraro.sdk.R
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object FcmHelper {

    /**
     * Prepended to a bare package name in getNotificationModel, then removed again by
     * getLauncherIntent and isAppInstalled to get the package name back.
     */
    const val PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id="

    /**
     * enables debug mode for subscription and unsubscription
     */
    @JvmStatic
    fun setDebugTopics(enabled: Boolean) {
        // The flag is read every time a topic name is built, so it must have the same value at
        // subscribe time and at unsubscribe time, or the two calls will use different names.
        TalraRoFcmUtils.setDebugTopics(enabled)
    }

    /**
     * unsubscribe from a topic and version code
     */
    fun unSubscribeTopic(topic: String, versionCode: Int, context: Context?, onSuccess: (() -> Unit)? = null, onFailure: ((Exception?) -> Unit)? = null){
        // Runs off the caller's thread. Any exception thrown here goes to onFailure.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Example: topic "news" becomes "news.debug" in debug mode and stays "news"
                // otherwise.
                var processedTopicName = ""
                if (TalraRoFcmUtils.isNetworkAvailable(context)) {
                    processedTopicName = if (TalraRoFcmUtils.isDebug()) {
                        "$topic.debug"
                    } else {
                        topic
                    }
                    // Play Services Task listeners added without an executor run on the main
                    // thread, so onSuccess and onFailure are called there, not on the IO
                    // coroutine.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(processedTopicName)
                        .addOnCompleteListener {
                            if (it.isSuccessful) {
                                // un-subscribe from version code
                                unsubscribeVersionCode(topic,versionCode,context)
                                Logger.log(Level.DEBUG,Category.FCM,"Successfully unsubscribed from topic $processedTopicName")
                                onSuccess?.invoke()
                            }else {
                                Logger.log(Level.ERROR,Category.FCM,"Failed to unsubscribe from topic $processedTopicName",it.exception)
                                onFailure?.invoke(it.exception)
                            }
                        }
                }else {
                    // When offline, neither callback is invoked. The call only logs and returns.
                    Logger.log(Level.DEBUG,Category.FCM,"No internet")
                }
            }catch (e: Exception){
                // Only exceptions thrown while starting the request reach this catch. A failed
                // Task is reported through the listener above instead.
                onFailure?.invoke(e)
            }
        }
    }

    /**
     * subscribe to a topic and version code
     */
    fun subscribeToTopic(topic: String, versionCode: Int,context: Context?, onSuccess: (() -> Unit)? = null, onFailure: ((Exception?) -> Unit)? = null){
        CoroutineScope(Dispatchers.IO).launch {
            try {
                var processedTopicName = ""
                // The permission result is kept in a variable so the else branch can tell a
                // missing permission apart from a missing network.
                val hasNotificationPermission = notificationPermission(context)
                if (TalraRoFcmUtils.isNetworkAvailable(context) && hasNotificationPermission) {
                    processedTopicName = if (TalraRoFcmUtils.isDebug()) {
                        "$topic.debug"
                    } else {
                        topic
                    }
                    FirebaseMessaging.getInstance().subscribeToTopic(processedTopicName)
                        .addOnCompleteListener {
                            if (it.isSuccessful) {
                                // subscribe to version code
                                subscribeToVersionCode(topic,versionCode)
                                Logger.log(Level.DEBUG, Category.FCM,"Successfully subscribed to topic $processedTopicName")
                                onSuccess?.invoke()
                            }else {
                                Logger.log(Level.ERROR, Category.FCM,"Failed to subscribe to topic $processedTopicName",it.exception)
                                onFailure?.invoke(it.exception)
                            }
                        }
                }else {
                    if (!hasNotificationPermission) {
                        // A missing permission actively removes the device from the topic and its
                        // version-code topic, with no callbacks passed on. That removal itself
                        // still needs network, or it only logs.
                        unSubscribeTopic(topic, versionCode,context)
                    }
                    Logger.log(Level.DEBUG, Category.FCM, "No internet or notification permission not allowed")
                }
            }catch (e: Exception){
                // Exceptions thrown while starting the request are reported here. A failed Task
                // goes through the listener instead.
                onFailure?.invoke(e)
            }
        }
    }

    /**
     * subscribe to the version code topic
     */
    private fun subscribeToVersionCode(topic: String, versionCode: Int){
        // Example: topic "news" with version 42 gives "news_42_", or "news_42_.debug" in debug
        // mode. unsubscribeVersionCode builds the same string, so the two formats must stay
        // identical.
        val processedTopicName = if (TalraRoFcmUtils.isDebug()) {
            "${topic}_${versionCode}_.debug"
        } else {
            "${topic}_${versionCode}_"
        }
        // The result is only logged and is never reported to the caller.
        FirebaseMessaging.getInstance().subscribeToTopic(processedTopicName)
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    Logger.log(Level.DEBUG, Category.FCM,"Successfully subscribed to topic $processedTopicName")
                }else {
                    Logger.log(Level.ERROR, Category.FCM,"Failed to subscribe to topic $processedTopicName",it.exception)
                }
            }
    }

    /**
     * un-subscribe from the version code topic
     */
    private fun unsubscribeVersionCode(topic: String, versionCode: Int, context: Context?){
        val processedTopicName = if (TalraRoFcmUtils.isDebug()) {
            "${topic}_${versionCode}_.debug"
        } else {
            "${topic}_${versionCode}_"
        }
        // Unlike the subscribe counterpart, this one checks the network again before calling
        // Firebase.
        if (TalraRoFcmUtils.isNetworkAvailable(context)) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(processedTopicName)
                .addOnCompleteListener {
                    if (it.isSuccessful) {
                        Logger.log(Level.DEBUG, Category.FCM,"Successfully unsubscribed from topic $processedTopicName")
                    }else {
                        Logger.log(Level.ERROR, Category.FCM,"Failed to unsubscribe from topic $processedTopicName",it.exception)
                    }
                }
        }else {
            Logger.log(Level.DEBUG, Category.FCM,"No internet")
        }
    }

    /**
     * checks if notification permission is granted or not
     */
    private fun notificationPermission(context: Context?): Boolean {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33. Below that,
        // notifications count as allowed, while a null context on API 33 and above counts as not
        // granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context?.let {
                ContextCompat.checkSelfPermission(it, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            } ?: false
        }else {
            true
        }
    }

    /**
     * Writes every field of the model at INFO level as one multi-line log entry.
     */
    internal fun logMessage(model: NotificationModel) {
        with(model){
            Logger.log(
                Level.INFO,
                Category.FCM,
                "title: $title \n" +
                        "sub_title: $subTitle \n" +
                        " body: $body \n" +
                        " appLink: $appLink \n" +
                        " iconUrl: $iconUrl \n" +
                        " featureUrl: $featureUrl \n" +
                        " notificationDesign: $notificationDesign"
            )
        }
    }

    /**
     * Returns a pair of (collapsed layout, expanded layout). A non-empty featureUrl selects the
     * expanded layout with media, and an empty one selects the no-media variant. Example:
     * DESIGN_TWO with an empty featureUrl gives (collapsed_notification_design_two,
     * expanded_notification_no_media_design_two).
     */
    internal fun getCollapsedAndExpandedNotification(notificationDesign: String, featureUrl: String): Pair<Int, Int> {
        val isFeatureUrlAvailable: Boolean = featureUrl.isNotEmpty()
        val expandedNotification = if (isFeatureUrlAvailable) {
            R.layout.expanded_notification_design_one
        } else {
            R.layout.expanded_notification_no_media_design_one
        }
        // This default is set before the when, so a null-free but unknown design string still gets
        // the same pair as DESIGN_ONE.
        var collapsedAndExpandedNotification = Pair(R.layout.collapsed_notification_design_one, expandedNotification)
        when(notificationDesign){
            FcmConstants.DESIGN_ONE -> {
                // set collapsed and expanded layout
                val innerExpandedNotification = if (isFeatureUrlAvailable) {
                    R.layout.expanded_notification_design_one
                } else {
                    R.layout.expanded_notification_no_media_design_one
                }
                collapsedAndExpandedNotification = Pair(R.layout.collapsed_notification_design_one, innerExpandedNotification)
            }
            FcmConstants.DESIGN_TWO -> {
                val innerExpandedNotification = if (isFeatureUrlAvailable) {
                    R.layout.expanded_notification_design_two
                } else {
                    R.layout.expanded_notification_no_media_design_two
                }
                collapsedAndExpandedNotification = Pair(R.layout.collapsed_notification_design_two, innerExpandedNotification)
            }
            FcmConstants.DESIGN_THREE -> {
                // set collapsed and expanded layout
                val innerExpandedNotification = if (isFeatureUrlAvailable) {
                    R.layout.expanded_notification_design_three
                } else {
                    R.layout.expanded_notification_no_media_design_three
                }
                collapsedAndExpandedNotification = Pair(R.layout.collapsed_notification_design_three, innerExpandedNotification)
            }
            FcmConstants.DESIGN_FOUR -> {
                // set collapsed and expanded layout
                val innerExpandedNotification = if (isFeatureUrlAvailable) {
                    R.layout.expanded_notification_design_four
                } else {
                    R.layout.expanded_notification_no_media_design_four
                }
                collapsedAndExpandedNotification = Pair(R.layout.collapsed_notification_design_four, innerExpandedNotification)
            }
            FcmConstants.DESIGN_FIVE -> {
                // set collapsed and expanded layout
                val innerExpandedNotification = if (isFeatureUrlAvailable) {
                    R.layout.expanded_notification_design_five
                } else {
                    R.layout.expanded_notification_no_media_design_five
                }
                collapsedAndExpandedNotification = Pair(R.layout.collapsed_notification_design_five, innerExpandedNotification)
            }
            FcmConstants.DESIGN_SIX -> {
                // set collapsed and expanded layout
                val innerExpandedNotification = if (isFeatureUrlAvailable) {
                    R.layout.expanded_notification_design_six
                } else {
                    R.layout.expanded_notification_no_media_design_three
                }
                collapsedAndExpandedNotification = Pair(R.layout.collapsed_notification_design_six, innerExpandedNotification)
            }
            FcmConstants.DESIGN_SEVEN -> {
                // set collapsed and expanded layout
                val innerExpandedNotification = if (isFeatureUrlAvailable) {
                    R.layout.expanded_notification_design_seven
                } else {
                    R.layout.expanded_notification_no_media_design_one
                }
                collapsedAndExpandedNotification = Pair(R.layout.collapsed_notification_design_one, innerExpandedNotification)
            }
        }
        return collapsedAndExpandedNotification
    }

    /**
     * Keys missing from the payload become null fields. The body is read from the "desc" key.
     */
    internal fun getNotificationModel(data: Map<String, String>): NotificationModel {
        val msgTitle = data["title"]
        val msgSubTitle = data["subTitle"]
        val msgBody = data["desc"]
        val appLink = data["appLinkUrl"]
        val iconUrl = data["iconUrl"]

        // feature image url
        var featureUrl = data["featureUrl"]

        // notificationDesign design type
        val notificationDesign = data["notificationDesign"]

        // a bare package name is turned into a Play Store link
        val modifiedAppLink = if (!appLink.isNullOrEmpty() && !appLink.startsWith(PLAY_STORE_LINK)
            && !appLink.startsWith("http://") && !appLink.startsWith("https://")
            && !appLink.contains("://")
            ){
            // Example: "a.b.c" becomes PLAY_STORE_LINK followed by "a.b.c". A null or empty link,
            // one that already has the prefix, and anything containing "://" pass through
            // unchanged.
            PLAY_STORE_LINK.plus(appLink)
        }else {
            appLink
        }

        return NotificationModel(
            msgTitle, msgSubTitle, msgBody, modifiedAppLink, iconUrl, featureUrl, notificationDesign
        )
    }

    /**
     * loads bitmap from url blocking the current thread using glide
     */
    internal fun loadBitmapFromUrl(context: Context, url: String, maxWidth: Int, maxHeight: Int): Bitmap? {
        // Declared outside the try so that finally can release the request whether get returns,
        // times out or throws.
        var futureTarget: FutureTarget<Bitmap>? = null
        try {
            Logger.log(Level.INFO, Category.FCM,"loading url: $url")
            // override caps the size and AT_MOST keeps the decoded image within those bounds. The
            // ARGB_8888 format with hardware config disallowed yields an ordinary software-backed
            // bitmap.
            futureTarget = Glide.with(context)
                .asBitmap()
                .load(url)
                .override(maxWidth, maxHeight)
                .downsample(DownsampleStrategy.AT_MOST)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .disallowHardwareConfig()
                .submit()
            // block and wait
            return futureTarget.get(2500, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            // return null on errors
            Logger.log(Level.ERROR, Category.FCM,"error loading bitmap:" + e.message)
        } finally {
            // Runs on every exit path. A load that timed out after 2500 ms is cancelled here, and
            // the method returns null.
            futureTarget?.let { Glide.with(context).clear(it) }
        }
        return null
    }

    /**
     * Removes the store prefix to get a package name. A null appLink or context gives null, and so
     * does a package with no launch intent available to this app.
     */
    internal fun getLauncherIntent(appLink: String?, context: Context?): Intent? {
        val extractedPackageName = appLink?.replace(PLAY_STORE_LINK,"")
        // The elvis return sits inside the argument, so it exits the function before
        // PackageManager is called.
        return context?.packageManager?.getLaunchIntentForPackage(extractedPackageName ?: return null)
    }

    internal fun isAppInstalled(appLink: String?, context: Context): Boolean {
        try {
            // A link with any other form is passed through as is. If it does not name an installed
            // package, the lookup below throws and the method returns false.
            val extractedPackageName = appLink?.replace(PLAY_STORE_LINK,"") ?: return false
            Logger.log(Level.INFO, Category.FCM,"extracted pkg: $extractedPackageName")
            // The result is ignored; only whether the call throws matters. An unknown package
            // throws NameNotFoundException, which the catch turns into false.
            context.packageManager.getPackageInfo(extractedPackageName, 0)
            return true
        } catch (e: Exception) {
            return false
        }
    }

}
