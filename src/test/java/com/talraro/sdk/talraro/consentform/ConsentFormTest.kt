/*
 * Checks that consent and do-not-sell flags reach the mediation SDK only through a live activity,
 * together with the age-restricted flag. Calls with a destroyed or null activity leave every flag
 * false and make the callback report a skip, while a live activity sets them. The flags are read
 * back from the log line the mediation debugger writes.
 */
package com.talraro.sdk.talraro.consentform

import android.app.Activity
import com.talraro.sdk.talraro.TalraRoDebug
import com.talraro.sdk.talraro.sdkReady
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConsentFormTest {
    private val events = mutableListOf<String>()
    private val callback = object : TalraRoConsentCallback() {
        override fun onConsentDismissed() { events += "set" }
        override fun onConsentSkipped(reason: String?) { events += "skipped: $reason" }
    }

    /** The privacy flags as the mediation debugger reports them. */
    private fun flags(): String {
        TalraRoDebug.showMaxDebugger()
        // Takes the last MCSDK log line and keeps the text after "initialized=true ", which holds
        // the three flags.
        return ShadowLog.getLogsForTag("MCSDK").last().msg.substringAfter("initialized=true ")
    }

    @Test
    fun flagsReachMediationOnlyFromALiveActivity() {
        sdkReady()
        // Built, set up and destroyed, so it counts as an invalid activity.
        val gone = Robolectric.buildActivity(Activity::class.java).setup().destroy().get()
        TalraRoConsentFormUtils.setHasUserConsent(gone, true, callback)
        TalraRoConsentFormUtils.setHasUserConsent(null, true, callback)
        TalraRoConsentFormUtils.setDoNotSell(gone, true)
        assertEquals("consent=false doNotSell=false ageRestricted=false", flags())

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TalraRoConsentFormUtils.setHasUserConsent(activity, true, callback)
        TalraRoConsentFormUtils.setDoNotSell(activity, true)
        TalraRoConsentFormUtils.setIsAgeRestrictedUser(true)
        assertEquals("consent=true doNotSell=true ageRestricted=true", flags())
        // Both invalid consent calls report the same reason; the live call reports dismissed.
        assertEquals(listOf("skipped: Activity is invalid", "skipped: Activity is invalid", "set"), events)
    }
}
