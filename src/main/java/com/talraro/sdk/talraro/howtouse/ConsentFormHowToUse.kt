/*
 * Records whether the user gave consent, passing a TalraRoConsentCallback subclass that overrides
 * nothing, so its defaults apply.
 */
package com.talraro.sdk.talraro.howtouse

import android.app.Activity
import com.talraro.sdk.talraro.consentform.TalraRoConsentCallback
import com.talraro.sdk.talraro.consentform.TalraRoConsentFormUtils

object ConsentFormHowToUse {

    fun setConsent(activity: Activity, hasConsent: Boolean) {
        TalraRoConsentFormUtils.setHasUserConsent(activity, hasConsent, object : TalraRoConsentCallback() {
        })
    }
}
