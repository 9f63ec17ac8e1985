/*
 * Tests the app-transfer alert that sends users to a newer app's store page. The constructor sets
 * the global store URL, design 1 and flexible 0. Each test builds activities and shows the alert
 * through the per-activity manager or through the update check. It then uses
 * downloadLeavesForTheStore to tap download and verify a VIEW intent for the URL, dismissal of the
 * dialog and finishing of the activity. It also checks cancelability per design and that repeated
 * alerts leave no lifecycle callback registered once the activity is destroyed.
 */
package com.talraro.sdk.talraro.apptransfer

import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.talraro.sdk.R
import com.talraro.sdk.talraro.advert.InAppUpdateManager
import com.talraro.sdk.talraro.apptransfer.dialogs.AppTransferDialogOne
import com.talraro.sdk.talraro.deviceReady
import com.talraro.sdk.talraro.idle
import com.talraro.sdk.talraro.in_app_update.app_transfer_dialog_design
import com.talraro.sdk.talraro.in_app_update.app_transfer_flexible
import com.talraro.sdk.talraro.in_app_update.is_show_app_transfer_alert
import com.talraro.sdk.talraro.in_app_update.updated_version_app_url
import com.talraro.sdk.talraro.utils.askedForUpdateInThisSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTransferTest {
    /**
     * Used both as the configured URL and as the expected data of the opened intent.
     */
    private val store = "https://play.google.com/store/apps/details?id=com.next.app"

    init {
        deviceReady()
        updated_version_app_url = store
        app_transfer_dialog_design = 1
        // With flexible 0 the dialog is expected to be cancelable, as the first test and the even
        // designs below assert.
        app_transfer_flexible = 0
    }

    private fun newActivity() = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * Acts on the last shown dialog, so call it right after the alert appears and pass the
     * activity that showed it, since the started intent is read from that activity.
     */
    private fun downloadLeavesForTheStore(activity: FragmentActivity) {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btnDownload)!!.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(store, opened.dataString)
        assertFalse(dialog.isShowing)
        // Download both dismisses the dialog and finishes the host activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun alertOpensTheNewAppsStorePageAndLeaves() {
        val activity = newActivity()
        AppTransferManager.getInstance(activity).showAppTransferDialog()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is AppTransferDialogOne)
        assertTrue(shadowOf(dialog).isCancelable)
        downloadLeavesForTheStore(activity)
    }

    @Test
    fun repeatedAlertsLeaveNoLifecycleCallbackOnceTheActivityIsGone() {
        val app = RuntimeEnvironment.getApplication()
        // Reads the application's lifecycle-callback list by reflection; the same list object is
        // checked again after destroy.
        val registered = ReflectionHelpers.getField<List<*>>(app, "mActivityLifecycleCallbacks")
        val before = registered.size
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // Two alerts on one activity must leave no extra registration once the activity is
        // destroyed.
        AppTransferManager.getInstance(controller.get()).apply { showAppTransferDialog(); showAppTransferDialog() }
        controller.destroy()
        assertEquals(before, registered.size)
    }

    @Test
    fun eachDesignOpensWithItsButtons() {
        val names = listOf("One", "Two", "Three", "Four")
        for (design in 2..5) {
            val activity = newActivity()
            // Design 2 gets flexible 0 and is cancelable, design 3 gets flexible 1 and is not;
            // design 5 has no name and is expected to fall back to One.
            app_transfer_dialog_design = design.toLong()
            app_transfer_flexible = (design % 2).toLong()
            AppTransferManager.getInstance(activity).showAppTransferDialog()
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("AppTransferDialog" + names.getOrElse(design - 1) { "One" }, dialog.javaClass.simpleName)
            assertEquals(design % 2 == 0, shadowOf(dialog).isCancelable)
            // A design may offer a remind-later text, a close button, or neither.
            val close = dialog.findViewById<View>(R.id.tvRemindLater) ?: dialog.findViewById(R.id.btnClose)
            if (close != null) {
                close.performClick()
                // Closing hides the dialog but keeps the activity alive; the dialog is shown again
                // so download can be tested on it.
                assertFalse(dialog.isShowing || activity.isFinishing)
                dialog.show()
            }
            downloadLeavesForTheStore(activity)
        }
    }

    @Test
    fun updateCheckShowsTheAlertOnlyForAStoreLink() {
        is_show_app_transfer_alert = true
        updated_version_app_url = "https://example.com/next.apk"
        // A link to an APK on a website is not a store link, so no dialog is created at all in
        // this test.
        InAppUpdateManager(newActivity(), 0, "", "").checkUpdate()
        idle()
        assertNull(ShadowDialog.getLatestDialog())
        // The first check marked the session as asked, so the flag is reset before the second
        // check.
        askedForUpdateInThisSession = false
        updated_version_app_url = store
        val activity = newActivity()
        InAppUpdateManager(activity, 0, "", "").checkUpdate()
        downloadLeavesForTheStore(activity)
    }
}
