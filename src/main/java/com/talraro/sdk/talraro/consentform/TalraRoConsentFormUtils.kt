package com.talraro.sdk.talraro.consentform

import android.app.Activity
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.mcsdk.core.api.MCSDK

/**
 * TalraRo consent utilities.
 */
object TalraRoConsentFormUtils {

    /**
     * Set user consent.
     *
     * @param activity Activity reference (null or finishing = skipped)
     * @param hasConsent true if user consented
     * @param callback Optional callback invoked after consent is set or skipped
     */
    @JvmStatic
    fun setHasUserConsent(
        activity: Activity?,
        hasConsent: Boolean,
        callback: TalraRoConsentCallback? = null
    ) {
        // A null, finishing or destroyed activity skips the SDK call, and the callback gets
        // onConsentSkipped instead.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            callback?.onConsentSkipped("Activity is invalid")
            return
        }

        Logger.log(Category.CONSENT, Level.INFO, "Setting TalraRo user consent=$hasConsent")
        MCSDK.setHasUserConsent(activity, hasConsent)
        // Reached only after MCSDK.setHasUserConsent returns; an exception there skips this
        // callback.
        callback?.onConsentDismissed()
    }

    /**
     * Set the do-not-sell flag; does nothing for an invalid activity.
     */
    @JvmStatic
    fun setDoNotSell(activity: Activity?, doNotSell: Boolean) {
        // An invalid activity returns silently, since there is no callback to report the skip.
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        Logger.log(Category.CONSENT, Level.INFO, "Setting TalraRo doNotSell=$doNotSell")
        MCSDK.setDoNotSell(activity, doNotSell)
    }

    /**
     * Mark user as age-restricted.
     */
    @JvmStatic
    fun setIsAgeRestrictedUser(ageRestricted: Boolean) {
        // Needs no activity, so this call is never skipped.
        Logger.log(Category.CONSENT, Level.INFO, "Setting TalraRo ageRestricted=$ageRestricted")
        MCSDK.setIsAgeRestrictedUser(ageRestricted)
    }
}
