/*
 * Holds a process-wide boolean switch, starting true, plus a tag recording the screen name passed
 * to the last enabled or disabled call, or UN_DEFINED when none is given.
 */
package com.talraro.sdk.talraro.open_app_ad


object OpenAppAdState {
    @JvmStatic
    var TAG = "UN_DEFINED"
        private set
    @JvmStatic
    var isOpenAppEnabled: Boolean = true
        private set

    @JvmStatic
    fun enabled(screenName: String? = null) {
        TAG = screenName ?: "UN_DEFINED"
        isOpenAppEnabled = true
    }

    @JvmStatic
    fun disabled(screenName: String? = null) {
        TAG = screenName ?: "UN_DEFINED"
        isOpenAppEnabled = false
    }

    @JvmStatic
    fun isAppOpenDisabled(): Boolean {
        return !isOpenAppEnabled
    }
}
