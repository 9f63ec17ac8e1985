/*
 * Exercises activity and context extensions under Robolectric. It covers intents for email, share,
 * browse and rating, the clipboard, and a seconds-bucket label from a timestamp. It also covers
 * debug-only toasts and snack bars, the loading ad dialog and the flags it sets, screen size and
 * dp conversion, and parsing a remote colour. Started activities are read back through
 * Robolectric's shadows, and the toast test puts back the global flags it changes.
 */
package com.talraro.sdk.talraro.utils

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.Uri
import android.widget.TextView
import com.talraro.sdk.R
import com.talraro.sdk.talraro.constants.AppUtils
import com.talraro.sdk.talraro.open_app_ad.OpenAppAdState
import com.talraro.sdk.talraro.idle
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GeneralExtensionsTest {
    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun emailShareBrowseAndClipboardReachTheirTargets() {
        val activity = activity()
        assertTrue(activity.email("help@app.io", subject = "Hi"))
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertEquals("help@app.io", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // With no body given, no EXTRA_TEXT is put in the mail intent.
        assertFalse(mail.hasExtra(Intent.EXTRA_TEXT))

        assertTrue(activity.share("Try this app"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // share wraps the text intent in a chooser, so the text is read from the chooser's
        // EXTRA_INTENT.
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Try this app", shared.getStringExtra(Intent.EXTRA_TEXT))

        assertTrue(activity.browse("https://talraro.example/help", newTask = true))
        val page = shadowOf(activity).nextStartedActivity
        assertEquals("https://talraro.example/help", page.dataString)
        // newTask = true adds FLAG_ACTIVITY_NEW_TASK.
        assertTrue(page.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        activity.copyToClipboard("code-42")
        assertEquals("code-42", activity.getTextFromClipboard().toString())
    }

    @Test
    fun withoutAStoreOrMailAppRateUsOpensTheWebPageAndEmailFails() {
        val activity = activity()
        val web = "https://play.google.com/store/apps/details?id=${activity.packageName}"
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(web)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        )
        // With activity checking on, starting an intent that nothing resolves throws; only the web
        // page resolves here.
        shadowOf(activity.application).checkActivities(true)
        // email reports false instead of letting that failure escape.
        assertFalse(activity.email("help@app.io"))
        activity.rateUs()
        // rateUs ends on the store web page, the one target registered above.
        assertEquals(web, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun timeDifferenceNamesSecondsUpTo45() {
        val now = System.currentTimeMillis()
        // Seconds are truncated: 45.5 s ago gives in_45_secs, so 45 is still inside, while 47 s
        // ago passes into after_45_secs.
        assertEquals("in_0_secs", getTimeDifference(now))
        assertEquals("in_45_secs", getTimeDifference(now - 45_500))
        assertEquals("after_45_secs", getTimeDifference(now - 47_000))
        // A time 5 s in the future also gives after_45_secs.
        assertEquals("after_45_secs", getTimeDifference(now + 5_000))
    }

    @Test
    fun toastAndSnackbarShowOnlyInDebugWithTheFlagOn() {
        val activity = activity()
        fun snackbars() = (activity.window.decorView as android.view.ViewGroup).childCount
        val before = snackbars()
        // Before showSnackBar is set, neither a toast nor a snack bar appears.
        activity.toast("hidden")
        activity.showSnackBar("hidden")
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(before, snackbars())

        showSnackBar = true
        activity.toast("debug toast")
        activity.showSnackBar("debug bar")
        assertEquals("debug toast", ShadowToast.getTextOfLatestToast())
        // The snack bar adds one child to the window's decor view, which snackbars() counts.
        assertEquals(before + 1, snackbars())

        AppUtils.setDebug(false)
        activity.toast("release")
        // With debug off, no toast is shown even though showSnackBar is on, so the count stays at
        // 1.
        assertEquals(1, ShadowToast.shownToastCount())
        // Both globals are put back so later tests start with showSnackBar off and debug on.
        showSnackBar = false
        AppUtils.setDebug(true)
    }

    @Test
    fun loadingDialogShowsItsTitleAndReplacesTheLastOne() {
        val activity = activity()
        activity.loadingAdDialog(null, false, "Loading ad")
        idle()
        val first = ShadowDialog.getLatestDialog()
        assertTrue(first.isShowing)
        assertEquals("Loading ad", first.findViewById<TextView>(R.id.topText)!!.text.toString())
        // An open loading dialog marks a dialog as showing and disables app-open ads.
        assertTrue(InterstitialState.isShowingAnyDialog)
        assertTrue(OpenAppAdState.isAppOpenDisabled())

        activity.loadingAdDialog(null, true)
        idle()
        // The second call replaces the first dialog, which is no longer showing.
        assertFalse(first.isShowing)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        loadingAdDialog?.get()?.dismiss()
        idle()
        assertFalse(InterstitialState.isShowingAnyDialog)
        // Dismissing the dialog held in loadingAdDialog clears both flags.
        assertFalse(OpenAppAdState.isAppOpenDisabled())
    }

    @Test
    fun screenSizeCategoryAndDpFollowTheDisplay() {
        RuntimeEnvironment.setQualifiers("h600dp-xhdpi")
        // With a 600 dp high screen the category is SMALL; at xhdpi density 2, 10 dp becomes 20 px
        // and back.
        assertEquals(ScreenSizeCategory.SMALL, getScreenSizeCategory(activity()))
        assertEquals(20f, activity().convertDpToPixel(10f))
        assertEquals(10f, activity().convertPixelsToDp(20f))
        RuntimeEnvironment.setQualifiers("h640dp")
        assertEquals(ScreenSizeCategory.NORMAL, getScreenSizeCategory(activity()))
        RuntimeEnvironment.setQualifiers("h720dp")
        // 640 dp gives NORMAL and 720 dp gives LARGE.
        assertEquals(ScreenSizeCategory.LARGE, getScreenSizeCategory(activity()))
    }

    @Test
    fun remoteColourFallsBackToTheResourceWhenUnparsable() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(Color.RED, app.parseRemoteColor("#FF0000", R.color.black))
        // An unparsable string falls back to the given colour resource.
        assertEquals(Color.BLACK, app.parseRemoteColor("not-a-colour", R.color.black))
    }
}
