/*
 * Exercises the in-app update check under Robolectric and observes the outcome through analytics
 * events, the latest shown dialog and the open-app-ad flag. The constructor resets the session
 * flag and the remotely set design and flexibility values, so every test starts from design 0 with
 * the flexible flow. That default is expected to run the Play flow through to the
 * download-installed event. A non-zero design with flexible off shows a non-cancelable custom
 * dialog whose update button starts an immediate update, asked only once per session. Each design
 * number is also built directly through the dialog factory and clicked.
 */
package com.talraro.sdk.talraro.advert

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.talraro.sdk.R
import com.talraro.sdk.talraro.analyticsEvents
import com.talraro.sdk.talraro.deviceReady
import com.talraro.sdk.talraro.idle
import com.talraro.sdk.talraro.in_app_update.AppUpdateUtils
import com.talraro.sdk.talraro.in_app_update.UpdateModel
import com.talraro.sdk.talraro.in_app_update.val_in_app_update_dialog_design
import com.talraro.sdk.talraro.in_app_update.val_in_app_update_flexible
import com.talraro.sdk.talraro.open_app_ad.OpenAppAdState
import com.talraro.sdk.talraro.utils.askedForUpdateInThisSession
import com.talraro.sdk.talraro.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InAppUpdateTest {
    /**
     * deviceReady() runs before the activity is built, so whatever it prepares is in place when
     * the activity is set up.
     */
    private val activity = deviceReady().let { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }

    init {
        // The store holds a newer version than the installed one.
        System.setProperty("play.appupdate.newestVersionCode", "99")
        // Reset per test instance so an earlier answer does not suppress the dialog; the end of
        // the second test shows that once this is true, checkUpdate shows nothing.
        askedForUpdateInThisSession = false
        // Design 0 with flexible true selects the Play flow the first test expects; tests needing
        // a custom dialog overwrite both before calling checkUpdate.
        val_in_app_update_dialog_design = 0
        val_in_app_update_flexible = true
    }

    /**
     * The non-null assertion makes a missing view fail the test instead of yielding empty text.
     */
    private fun Dialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * A new manager per call; the title passed here ("New version") is read back from the custom
     * dialog.
     */
    private fun checkUpdate() = InAppUpdateManager(activity, R.drawable.notify_icon, "New version", "Faster").checkUpdate()

    @Test
    fun playFlowDownloadsAndInstallsTheUpdate() {
        checkUpdate()
        // Polls until all three Play-flow events are logged; their order is not checked.
        waitFor { analyticsEvents().containsAll(listOf("IAU_show_google_dialog", "IAU_download_completed", "IAU_download_installed")) }
    }

    @Test
    fun customDialogStartsAnImmediateUpdateOnceASession() {
        val_in_app_update_dialog_design = 6
        val_in_app_update_flexible = false
        checkUpdate()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // Design 6 is expected to select the sixth dialog class.
        assertEquals("InAppUpdateDialogSix", dialog.javaClass.simpleName)
        assertEquals("New version", dialog.text(R.id.tvTitle))
        // An immediate-update dialog cannot be dismissed, and open-app ads stay off while it is up
        // until the update button is tapped.
        assertFalse(shadowOf(dialog).isCancelable)
        assertFalse(OpenAppAdState.isOpenAppEnabled)
        dialog.findViewById<View>(R.id.btnUpdate)!!.performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertTrue(OpenAppAdState.isOpenAppEnabled)
        waitFor { "IAU_download_installed" in analyticsEvents() }
        // The immediate flow logs installed but never completed; the short sleep lets a late
        // completed event arrive before asserting its absence.
        Thread.sleep(100)
        assertFalse("IAU_download_completed" in analyticsEvents())
        // Asked already in this session: no second dialog.
        checkUpdate()
        // getLatestDialog still returns the dismissed dialog, so "not showing" means no new dialog
        // appeared.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun eachUpdateDialogDesignOpensAndAnswers() {
        // Designs 1 to 8 map to classes One to Eight; design 9 has no name, and getOrElse expects
        // it to fall back to One.
        val names = listOf("One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight")
        // Every design is tried with both buttons, each pass on a fresh dialog and answer list.
        for (design in 1..9) for (button in listOf(R.id.tvRemindLater, R.id.btnUpdate)) {
            val answers = mutableListOf<Boolean>()
            val dialog = AppUpdateUtils.getAppUpdateDialog(design, UpdateModel(R.drawable.notify_icon, "Title", "Body", true) { answers += it }, activity)
            dialog.show()
            assertEquals("InAppUpdateDialog" + names.getOrElse(design - 1) { "One" }, dialog.javaClass.simpleName)
            assertEquals("Title", dialog.text(R.id.tvTitle))
            assertEquals("Body", dialog.text(R.id.tvBody))
            // Dialogs built directly through the factory are cancelable, unlike the
            // immediate-update one above.
            assertTrue(shadowOf(dialog).isCancelable)
            // Some designs lack one of the two buttons; those passes skip the click checks.
            val view = dialog.findViewById<View>(button) ?: continue
            view.performClick()
            // Exactly one answer is expected, true for btnUpdate and false for remind-later, and
            // the click also dismisses the dialog.
            assertEquals(listOf(button == R.id.btnUpdate), answers)
            assertFalse(dialog.isShowing)
        }
    }
}
