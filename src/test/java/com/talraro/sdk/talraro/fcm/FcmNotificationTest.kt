/*
 * Tests push handling end to end. deliver builds an FCM messaging intent and runs it through
 * FCMService, and push waits for the single posted notification, returns it and cancels all so the
 * next push finds an empty tray. Texts are read from notification extras or by inflating
 * RemoteViews, and the tap target from the content PendingIntent's saved intent. The cases cover
 * key precedence between SDK and console keys and the permission and empty-text guards. They also
 * cover link resolution to a URL, a store page or a launcher activity, and the layout pair chosen
 * for each design with and without media.
 */
package com.talraro.sdk.talraro.fcm

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import com.talraro.sdk.R
import com.talraro.sdk.talraro.deviceReady
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPackageManager

@RunWith(RobolectricTestRunner::class)
class FcmNotificationTest {
    /**
     * The notification permission is granted up front; one test revokes it and restores it.
     */
    private val app = deviceReady().also { shadowOf(it).grantPermissions(POST_NOTIFICATIONS) }
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Store-page prefix; the expected URLs append a package name to it.
     */
    private val store = FcmHelper.PLAY_STORE_LINK

    /** Play services hands the message to the SDK's service as an intent ("from" marks it as FCM's). */
    private fun deliver(vararg extras: Pair<String, String>, fromFcm: Boolean = true) {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT")
        // Only intents carrying "from" are marked as coming from FCM; one case omits it.
        if (fromFcm) intent.putExtra("from", "1234")
        extras.forEach { intent.putExtra(it.first, it.second) }
        // startCommand hands the intent to the service as the system would.
        Robolectric.buildService(FCMService::class.java, intent).create().startCommand(0, 1)
    }

    private fun push(vararg extras: Pair<String, String>, fromFcm: Boolean = true): Notification {
        deliver(*extras, fromFcm = fromFcm)
        waitFor { shadowOf(manager).size() > 0 }
        // single() fails if the push produced more than one notification; cancelAll clears the
        // tray for the next call.
        return shadowOf(manager).allNotifications.single().also { manager.cancelAll() }
    }

    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()
    /**
     * Inflates the remote views into a throwaway parent and reads the text of one TextView.
     */
    private fun RemoteViews.text(id: Int) = apply(app, FrameLayout(app)).findViewById<TextView>(id)!!.text.toString()
    /**
     * The saved intent is what a tap on the notification would launch.
     */
    private fun click(n: Notification) = shadowOf(n.contentIntent).savedIntent

    /**
     * Registers a launcher activity for the package so it can be resolved as openable.
     */
    private fun addLauncher(pkg: String) {
        val spm: ShadowPackageManager = shadowOf(app.packageManager)
        val main = ComponentName(pkg, "$pkg.Main")
        spm.addActivityIfNotPresent(main)
        spm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun pushShowsPlainNotificationWithItsImagesThatOpensItsLink() {
        val image = File.createTempFile("image", ".png").apply { deleteOnExit() }
        // Writes a real 8 by 8 PNG so the icon and image file URLs can be loaded.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image.outputStream())
        deliver("gcm.n.title" to "Sale", "gcm.n.body" to "50% off", "gcm.n.link" to "https://shop.example/sale",
            "gcm.n.icon" to "file://$image", "gcm.n.image" to "file://$image")
        // Posted at once with its texts, then again with the icon and picture once they loaded.
        waitFor { shadowOf(manager).allNotifications.any { it.extras.containsKey(Notification.EXTRA_PICTURE) } }
        // Still a single notification: the repost with images replaced the first one rather than
        // adding another.
        val n = shadowOf(manager).allNotifications.single()
        assertEquals("Sale", n.text(Notification.EXTRA_TITLE))
        // The body is expected as summary text, and console keys give no custom content view.
        assertEquals("50% off", n.text(Notification.EXTRA_SUMMARY_TEXT))
        assertNotNull(n.getLargeIcon())
        assertNull(n.contentView)
        assertEquals(Intent.ACTION_VIEW, click(n).action)
        assertEquals("https://shop.example/sale", click(n).dataString)
    }

    @Test
    fun payloadKeysAreNormalized() {
        // SDK keys win over console keys; any SDK key selects the custom design.
        var n = push("title" to "Own", "gcm.n.title" to "Console", "desc" to "Body", "google.c.a.c_l" to "Label")
        assertEquals("Own", n.contentView.text(R.id.tvNotificationTitle))
        assertEquals("Body", n.bigContentView.text(R.id.tvNotificationBody))
        // "google.c.a.c_l" becomes the subtitle of the expanded view.
        assertEquals("Label", n.bigContentView.text(R.id.tvSubTitle))
        assertEquals(0, n.flags and Notification.FLAG_ONGOING_EVENT) // the user can swipe it away
        // Console keys only: a plain notification; the Android link wins over the generic one.
        n = push("gcm.notification.title" to "T", "gcm.notification.body" to "B",
            "gcm.n.link" to "https://any.example", "gcm.n.link_android" to "https://android.example")
        // Long-form "gcm.notification.*" keys are read like "gcm.n.*", and the body lands in
        // EXTRA_TEXT here.
        assertEquals("B", n.text(Notification.EXTRA_TEXT))
        assertEquals("https://android.example", click(n).dataString)
        // Delivered as a RemoteMessage (no FCM marker), notification fields still give the texts.
        assertEquals("Msg", push("gcm.n.title" to "Msg", fromFcm = false).text(Notification.EXTRA_TITLE))
    }

    @Test
    fun nothingIsPostedWithoutTextOrPermission() {
        Logger.enableLogging()
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        deliver("gcm.n.title" to "Denied")
        // With the permission denied, the service logs and posts nothing.
        waitFor { ShadowLog.getLogsForTag("ITZ_FCM").any { it.msg.startsWith("can't post notifications") } }
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // A link without any text posts nothing; otherwise push below would fail on single().
        deliver("gcm.n.link" to "https://no.text")
        assertEquals("After", push("gcm.n.title" to "After").text(Notification.EXTRA_TITLE))
    }

    @Test
    fun clickOpensTheStoreOrTheApp() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.other.app" })
        addLauncher("com.other.app")
        addLauncher(app.packageName)
        // A custom-scheme link opens exactly as given.
        assertEquals("myapp://open", click(push("gcm.n.title" to "T", "gcm.n.link" to "myapp://open")).dataString)
        // A bare package name that is not installed opens its store page.
        assertEquals(store + "com.absent", click(push("gcm.n.title" to "T", "gcm.n.link" to "com.absent")).dataString)
        // A store link of an installed app opens that app.
        assertEquals(ComponentName("com.other.app", "com.other.app.Main"),
            click(push("gcm.n.title" to "T", "gcm.n.link" to store + "com.other.app")).component)
        // No link opens this app.
        val own = click(push("gcm.n.title" to "T"))
        // With no link, a tap starts this app's MAIN launcher activity.
        assertEquals(Intent.ACTION_MAIN, own.action)
        assertEquals(ComponentName(app.packageName, app.packageName + ".Main"), own.component)
    }

    @Test
    fun eachDesignAppliesItsOwnLayouts() {
        val names = listOf("one", "two", "three", "four", "five", "six", "seven")
        // Designs 1 to 7 plus 8, which has no name and is expected to fall back to the "one"
        // layouts, each with and without a feature image.
        for (design in 1..8) for (media in listOf(true, false)) {
            // The file does not exist, yet its URL still counts as media when the layout is
            // chosen.
            val image = if (media) arrayOf("featureUrl" to "file:///absent.png") else arrayOf()
            val n = push("title" to "T$design", "desc" to "B", "notificationDesign" to "$design", *image)
            val name = names.getOrElse(design - 1) { "one" }
            // Design 7 is expected to use the first collapsed layout.
            val collapsed = if (design == 7) "one" else name
            // Without media, designs 6 and 7 reuse the "three" and "one" no-media layouts.
            val expanded = if (media) "design_$name" else "no_media_design_" + (mapOf(6 to "three", 7 to "one")[design] ?: name)
            assertEquals("collapsed_notification_design_$collapsed", app.resources.getResourceEntryName(n.contentView.layoutId))
            assertEquals("expanded_notification_$expanded", app.resources.getResourceEntryName(n.bigContentView.layoutId))
            for (views in listOf(n.contentView, n.bigContentView)) {
                assertEquals("T$design", views.text(R.id.tvNotificationTitle))
            }
        }
    }
}
