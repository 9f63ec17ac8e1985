/*
 * Builds and posts high-priority push notifications in two forms: a standard text notification,
 * and one built from caller-supplied collapsed and expanded RemoteViews layouts. Each show method
 * makes sure the channel exists on Android O and later and turns the model's appLink into a tap
 * PendingIntent. It posts the notification at once with text only, then passes the same builder to
 * a background coroutine. That coroutine downloads the icon and feature image under a timeout,
 * downsizes them, attaches them and reposts under the same id, so the image version replaces the
 * text version in place. Exceptions in these steps are logged and not rethrown.
 */
package com.talraro.sdk.talraro.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.talraro.sdk.R
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import kotlin.math.sqrt
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

object NotificationUtils {
    /**
     * Each download is abandoned after this many milliseconds. The icon and image load one after
     * the other, so the repost can come roughly twice this long after the first post.
     */
    private const val IMAGE_LOAD_TIMEOUT_MS = 2_500L
    private const val MAX_NOTIFICATION_IMAGE_EDGE_PX = 512
    /**
     * Pixel-count cap applied on top of the edge limit. With the edge limits used here (512 and
     * 128), the edge limit always binds first, so this cap only matters for a larger maxEdge.
     */
    private const val MAX_NOTIFICATION_IMAGE_PIXELS = 512 * 512
    /**
     * Used only for the large icon of the normal notification.
     */
    private const val MAX_NOTIFICATION_ICON_EDGE_PX = 128

    /**
     * Registers a high-importance channel with blue lights and the vibration pattern wait 0 ms,
     * buzz 1000, pause 500, buzz 1000. It runs on every post. For an ID that already exists, the
     * platform keeps the stored importance, light and vibration settings and refreshes only the
     * name and description, so editing those values here does not change channels already on a
     * device.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun createNotificationChannel(
        notificationManager: NotificationManager,
        channelID: String,
        channelName: String,
        channelDesc: String
    ) {
        val importance = NotificationManager.IMPORTANCE_HIGH
        val notificationChannel = NotificationChannel(channelID, channelName, importance).apply {
            description = channelDesc
            enableLights(true)
            lightColor = Color.BLUE
            vibrationPattern = longArrayOf(0, 1000, 500, 1000)
        }
        notificationManager.createNotificationChannel(notificationChannel)
    }

    fun showNormalNotification(
        context: Context,
        notificationManager: NotificationManager,
        channelID: String,
        channelName: String,
        channelDesc: String,
        model: NotificationModel,
        notificationId: Int
    ) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(
                    notificationManager,
                    channelID,
                    channelName,
                    channelDesc
                )
            }

            // A null intent is only logged. The notification is still posted, just without a tap
            // target.
            val pendingIntent = getPendingIntent(context, model.appLink)
            if (pendingIntent == null) {
                Logger.log(Level.ERROR, Category.FCM, "normal notification click pending intent is null")
            }

            // BigTextStyle shows the whole body when expanded. The enrichment step replaces it
            // with BigPictureStyle if a feature image loads.
            val notificationBuilder = NotificationCompat.Builder(context, channelID)
                .setOngoing(false)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.notify_icon)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentTitle(model.title)
                .setContentText(model.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(model.body))
                .setContentIntent(pendingIntent)

            // Posting before any download lets the text appear immediately. The enrichment below
            // reposts under this same id.
            notificationManager.notify(notificationId, notificationBuilder.build())
            Logger.log(Level.DEBUG, Category.FCM, "posted normal notification id:$notificationId imageUrl:${model.featureUrl ?: ""}")
            enrichNormalNotificationImages(context, notificationManager, notificationId, notificationBuilder, model)
        } catch (e: Exception) {
            Logger.log(Level.ERROR, Category.FCM, "exception building normal notification:${e.message}")
        }
    }

    /**
     * Both layout resources must contain the view ids set below. The expanded one also needs
     * ivNotificationImage, tvSubTitle and, below Android S, overLapLayout.
     */
    fun showCustomNotification(
        context: Context,
        notificationManager: NotificationManager,
        channelID: String,
        channelName: String,
        channelDesc: String,
        model: NotificationModel,
        notificationExpandedLayout: Int,
        notificationCollapsedLayout: Int,
        notificationId: Int
    ) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(
                    notificationManager,
                    channelID,
                    channelName,
                    channelDesc
                )
            }

            Logger.log(Level.DEBUG, Category.FCM, "creating collapsed layout")
            val notificationCollapsedLayoutRemoteViews =
                RemoteViews(context.packageName, notificationCollapsedLayout)
            // setClipToOutline is invoked by name through RemoteViews and is only remotable from
            // Android S, hence the version gate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                notificationCollapsedLayoutRemoteViews.setBoolean(
                    R.id.ivNotificationIcon,
                    "setClipToOutline",
                    true
                )
            }
            // Icon and image views start hidden, so the first post never shows an empty image
            // slot. The enrichment step makes them visible once a bitmap arrives.
            notificationCollapsedLayoutRemoteViews.setViewVisibility(
                R.id.ivNotificationIcon,
                View.GONE
            )
            setNotificationTitle(model.title, notificationCollapsedLayoutRemoteViews)
            setNotificationBody(model.body, notificationCollapsedLayoutRemoteViews)

            Logger.log(Level.DEBUG, Category.FCM, "creating expanded layout")
            val notificationExpandedLayoutRemoteViews =
                RemoteViews(context.packageName, notificationExpandedLayout)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                notificationExpandedLayoutRemoteViews.setBoolean(
                    R.id.ivNotificationIcon,
                    "setClipToOutline",
                    true
                )
                notificationExpandedLayoutRemoteViews.setBoolean(
                    R.id.ivNotificationImage,
                    "setClipToOutline",
                    true
                )
            } else {
                // Below S no outline clipping is applied, and the overLapLayout view is hidden
                // instead.
                notificationExpandedLayoutRemoteViews.setViewVisibility(
                    R.id.overLapLayout,
                    View.GONE
                )
            }

            notificationExpandedLayoutRemoteViews.setViewVisibility(
                R.id.ivNotificationIcon,
                View.GONE
            )
            notificationExpandedLayoutRemoteViews.setViewVisibility(
                R.id.ivNotificationImage,
                View.GONE
            )
            setNotificationTitle(model.title, notificationExpandedLayoutRemoteViews)
            // The subtitle is set only in the expanded layout.
            setNotificationSubTitle(model.subTitle, notificationExpandedLayoutRemoteViews)
            setNotificationBody(model.body, notificationExpandedLayoutRemoteViews)

            val pendingIntent = getPendingIntent(context, model.appLink)
            // DecoratedCustomViewStyle has the system draw its standard header around the custom
            // layouts.
            val notificationBuilder = NotificationCompat.Builder(context, channelID)
                .setOngoing(false)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.notify_icon)
                .setPriority(Notification.PRIORITY_HIGH)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(notificationCollapsedLayoutRemoteViews)
                .setCustomBigContentView(notificationExpandedLayoutRemoteViews)
                .setContentIntent(pendingIntent)
            notificationManager.notify(notificationId, notificationBuilder.build())

            // The same RemoteViews objects are handed over, so bitmaps set on them later appear
            // when the builder is built again.
            enrichNotificationImages(
                context,
                notificationManager,
                notificationId,
                notificationCollapsedLayoutRemoteViews,
                notificationExpandedLayoutRemoteViews,
                notificationBuilder,
                model
            )
        } catch (e: Exception) {
            Logger.log(Level.ERROR, Category.FCM, "exception building custom notification:${e.message}")
        }
    }

    /**
     * Loads the icon into both layouts and the feature image into the expanded layout only, then
     * rebuilds and reposts.
     */
    private fun enrichNotificationImages(
        context: Context,
        notificationManager: NotificationManager,
        notificationId: Int,
        collapsedLayout: RemoteViews,
        expandedLayout: RemoteViews,
        builder: NotificationCompat.Builder,
        model: NotificationModel
    ) {
        val shouldLoadIcon = !model.iconUrl.isNullOrBlank()
        val shouldLoadImage = !model.featureUrl.isNullOrBlank()
        // With no URLs there is no coroutine, and the text-only notification stays as posted.
        if (!shouldLoadIcon && !shouldLoadImage) return

        // Runs on a new IO scope that is not tied to any lifecycle, so the caller returns without
        // waiting.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Here the icon uses the default 512-pixel edge limit, not the 128-pixel icon
                // limit. A null or blank URL simply yields null.
                val iconBitmap = loadNotificationBitmap(context, model.iconUrl)
                if (iconBitmap != null) {
                    collapsedLayout.setImageViewBitmap(R.id.ivNotificationIcon, iconBitmap)
                    collapsedLayout.setViewVisibility(R.id.ivNotificationIcon, View.VISIBLE)
                    expandedLayout.setImageViewBitmap(R.id.ivNotificationIcon, iconBitmap)
                    expandedLayout.setViewVisibility(R.id.ivNotificationIcon, View.VISIBLE)
                }

                val featureBitmap = loadNotificationBitmap(context, model.featureUrl)
                if (featureBitmap != null) {
                    expandedLayout.setImageViewBitmap(R.id.ivNotificationImage, featureBitmap)
                    expandedLayout.setViewVisibility(R.id.ivNotificationImage, View.VISIBLE)
                }

                // If both loads failed, the text-only post is left alone. Otherwise the builder,
                // which still holds the mutated RemoteViews, replaces the notification under the
                // same id.
                if (iconBitmap == null && featureBitmap == null) return@launch
                notificationManager.notify(notificationId, builder.build())
            } catch (e: Exception) {
                Logger.log(Level.ERROR, Category.FCM, "exception enriching notification images:${e.message}")
            }
        }
    }

    /**
     * Same flow as the custom variant, but the images go onto the builder itself: the icon as the
     * large icon and the feature image as a big picture.
     */
    private fun enrichNormalNotificationImages(
        context: Context,
        notificationManager: NotificationManager,
        notificationId: Int,
        builder: NotificationCompat.Builder,
        model: NotificationModel
    ) {
        val shouldLoadIcon = !model.iconUrl.isNullOrBlank()
        val shouldLoadImage = !model.featureUrl.isNullOrBlank()
        if (!shouldLoadIcon && !shouldLoadImage) return

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val iconBitmap = loadNotificationBitmap(
                    context = context,
                    url = model.iconUrl,
                    maxEdge = MAX_NOTIFICATION_ICON_EDGE_PX
                )
                if (iconBitmap != null) {
                    builder.setLargeIcon(iconBitmap)
                } else if (!model.iconUrl.isNullOrBlank()) {
                    Logger.log(Level.DEBUG, Category.FCM, "normal notification icon unavailable or unsafe id:$notificationId")
                }

                val featureBitmap = loadNotificationBitmap(
                    context = context,
                    url = model.featureUrl,
                    maxEdge = MAX_NOTIFICATION_IMAGE_EDGE_PX
                )
                if (featureBitmap != null) {
                    // Replaces the BigTextStyle set at first post. The body moves into the summary
                    // text shown under the picture when expanded.
                    builder.setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigPicture(featureBitmap)
                            .setSummaryText(model.body)
                    )
                } else if (!model.featureUrl.isNullOrBlank()) {
                    Logger.log(Level.DEBUG, Category.FCM, "normal notification image unavailable or unsafe id:$notificationId")
                }

                if (iconBitmap == null && featureBitmap == null) return@launch
                notificationManager.notify(notificationId, builder.build())
                Logger.log(
                    Level.DEBUG,
                    Category.FCM,
                    "updated normal notification images id:$notificationId icon:${iconBitmap != null} image:${featureBitmap != null}"
                )
            } catch (e: Exception) {
                Logger.log(Level.ERROR, Category.FCM, "exception enriching normal notification images:${e.message}")
            }
        }
    }

    /**
     * Returns null when no click intent can be resolved or when building the PendingIntent throws.
     */
    private fun getPendingIntent(context: Context, appLink: String?): PendingIntent? {
        return try {
            val intent = getClickIntent(appLink, context) ?: return null
            // An activity started from a PendingIntent runs outside any existing activity context,
            // so it needs NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            Logger.log(Level.DEBUG, Category.FCM, "notification click intent action:${intent.action} data:${intent.data} component:${intent.component}")
            // The request code is the current time truncated to Int, so separate posts usually get
            // different codes and FLAG_UPDATE_CURRENT does not overwrite an earlier notification's
            // extras. FLAG_IMMUTABLE meets the explicit-mutability requirement of newer Android
            // versions.
            PendingIntent.getActivity(
                context,
                System.currentTimeMillis().toInt(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } catch (ex: Exception) {
            Logger.log(Level.ERROR, Category.FCM, "exception building pending intent:${ex.message}")
            null
        }
    }

    /**
     * Branch order matters: the Play Store prefix must be tested before the generic https test,
     * which would otherwise claim those links.
     */
    private fun getClickIntent(appLink: String?, context: Context): Intent? {
        return try {
            val linkOrNull = appLink?.takeIf { it.isNotBlank() }
            val clickIntent = when {
                // A null or blank appLink opens this app.
                linkOrNull == null -> getAppLaunchIntent(context)

                // The whole link, not just the id parameter, is passed to FcmHelper for both the
                // installed check and the launcher lookup.
                linkOrNull.startsWith("https://play.google.com/store/apps/details?id=") -> {
                    if (FcmHelper.isAppInstalled(linkOrNull, context)) {
                        FcmHelper.getLauncherIntent(linkOrNull, context)
                    } else {
                        Intent(Intent.ACTION_VIEW, Uri.parse(linkOrNull))
                    }
                }

                // Any value with a scheme separator, including custom app schemes, is opened with
                // ACTION_VIEW by whatever handles it.
                linkOrNull.startsWith("http://") || linkOrNull.startsWith("https://") || linkOrNull.contains("://") -> {
                    Intent(Intent.ACTION_VIEW, Uri.parse(linkOrNull))
                }

                // A bare value is treated as a package name
                else -> {
                    // For an appLink holding only a package id, the installed app is launched.
                    // Otherwise the store details URL is built with that id appended after id=.
                    if (FcmHelper.isAppInstalled(linkOrNull, context)) {
                        FcmHelper.getLauncherIntent(linkOrNull, context)
                    } else {
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$linkOrNull")
                        )
                    }
                }
            }

            (clickIntent ?: getAppLaunchIntent(context))?.apply {
                // The fixed "from" extra is added to whichever intent won, including the
                // launch-intent fallback used when the launcher lookup returned null.
                putExtra("from", "43636363")
            }
        } catch (ex: Exception) {
            Logger.log(Level.ERROR, Category.FCM, "exception building browser intent:${ex.message}")
            // On any exception, tapping falls back to opening this app. The result is still null
            // if the app has no launch intent.
            getAppLaunchIntent(context)?.apply {
                putExtra("from", "43636363")
            }
        }
    }

    /**
     * Builds an intent that brings this app's launcher activity forward, or returns null if the
     * package has no launcher entry.
     */
    private fun getAppLaunchIntent(context: Context): Intent? {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        // Without a component, the package's own launch intent is used with NEW_TASK and CLEAR_TOP
        // only.
        val launcherComponent = launchIntent.component ?: return launchIntent.apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        }

        // An explicit MAIN/LAUNCHER intent with CLEAR_TOP and SINGLE_TOP reuses an existing
        // instance of the launcher activity. Activities above it are cleared, and the intent is
        // delivered to that instance instead of creating a new copy.
        return Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            setComponent(launcherComponent)
            setPackage(context.packageName)
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }
    }
    /**
     * maxEdge is passed to the loader as both the width and height bound. The result is normalized
     * afterwards regardless, so the final size does not depend on what the loader returns.
     */
    internal suspend fun loadNotificationBitmap(
        context: Context,
        url: String?,
        maxEdge: Int = MAX_NOTIFICATION_IMAGE_EDGE_PX
    ): Bitmap? {
        if (url.isNullOrBlank()) return null
        // On timeout the load is cancelled and null is returned instead of an exception being
        // thrown. A null from the loader also ends the load with null.
        val loaded = withTimeoutOrNull(IMAGE_LOAD_TIMEOUT_MS.milliseconds) {
            FcmHelper.loadBitmapFromUrl(context, url, maxEdge, maxEdge)
        } ?: return null
        return normalizeNotificationBitmap(loaded, maxEdge)
    }

    /**
     * Always returns a new ARGB_8888 copy, even when no scaling is needed. For example, a
     * 2000x1000 source with maxEdge 512 gives edgeScale 0.256 and pixelScale about 0.362, so scale
     * 0.256 and a 512x256 result.
     */
    private fun normalizeNotificationBitmap(source: Bitmap, maxEdge: Int): Bitmap? {
        // Recycled or zero-sized bitmaps are rejected before any size ratio is computed.
        if (source.isRecycled || source.width <= 0 || source.height <= 0) return null
        return try {
            // Scale down so that neither the longest edge nor the total pixel count exceeds its limit
            val edgeScale = minOf(1.0, maxEdge.toDouble() / maxOf(source.width, source.height))
            val pixelScale = minOf(
                1.0,
                sqrt(MAX_NOTIFICATION_IMAGE_PIXELS.toDouble() / (source.width.toLong() * source.height))
            )
            val scale = minOf(edgeScale, pixelScale)
            // Flooring can reach zero on very thin images. For example, 5000x2 at scale 0.1024
            // gives 512x0.2, which is floored to 0 and then raised to 1.
            val targetWidth = (source.width * scale).toInt().coerceAtLeast(1)
            val targetHeight = (source.height * scale).toInt().coerceAtLeast(1)
            val normalized = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            // The null source rect draws the whole source stretched into the target. The filter
            // flag smooths the downscale.
            Canvas(normalized).drawBitmap(
                source,
                null,
                Rect(0, 0, targetWidth, targetHeight),
                Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
            )
            normalized
        } catch (e: Exception) {
            Logger.log(Level.ERROR, Category.FCM, "rejected unsafe notification bitmap:${e.message}")
            null
        }
    }

    /**
     * Only null or empty text hides the view, so whitespace-only text is still shown, unlike the
     * URL checks, which use isNullOrBlank. Each post uses fresh RemoteViews, so a view hidden here
     * never stays hidden into the next notification.
     */
    private fun setNotificationTitle(title: String?, customView: RemoteViews) {
        if (title.isNullOrEmpty()) {
            customView.setViewVisibility(R.id.tvNotificationTitle, View.GONE)
            return
        }
        customView.setTextViewText(R.id.tvNotificationTitle, title)
    }

    private fun setNotificationSubTitle(subTitle: String?, customView: RemoteViews) {
        if (subTitle.isNullOrEmpty()) {
            customView.setViewVisibility(R.id.tvSubTitle, View.GONE)
            return
        }
        customView.setTextViewText(R.id.tvSubTitle, subTitle)
    }

    private fun setNotificationBody(body: String?, customView: RemoteViews) {
        if (body.isNullOrEmpty()) {
            customView.setViewVisibility(R.id.tvNotificationBody, View.GONE)
            return
        }
        customView.setTextViewText(R.id.tvNotificationBody, body)
    }
}
