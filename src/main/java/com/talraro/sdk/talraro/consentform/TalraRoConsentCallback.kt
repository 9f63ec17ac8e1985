package com.talraro.sdk.talraro.consentform

/**
 * TalraRo consent callback.
 */
open class TalraRoConsentCallback {

    /** Called when consent was set. */
    open fun onConsentDismissed() {}

    /** Called when consent could not be set. */
    open fun onConsentSkipped(reason: String?) {}
}
