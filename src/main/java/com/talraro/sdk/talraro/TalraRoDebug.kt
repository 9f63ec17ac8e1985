/*
 * Turns on MCSDK debug logging and opens the mediation debuggers for two mediation ids, but only
 * after TalraRoInitializer reports success. enableTestMode sets the MCSDK log flag first. Only
 * when enabling, it then tries the TopOn debugger, which also needs a non-blank key, and then the
 * MAX one. Each debugger method logs a warning and returns when its precondition fails.
 */
package com.talraro.sdk.talraro

import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.mcsdk.core.api.MCSDK


object TalraRoDebug {

    @JvmStatic
    fun enableTestMode(
        enable: Boolean = true,
        debugKey: String = "",
    ) {
        MCSDK.setLogDebug(enable)
        Logger.log(Category.INIT, Level.INFO, "TalraRo test debug mode enabled=$enable")
        // Disabling only turns MCSDK debug logging off and opens no debugger.
        if (!enable) return
        showTopOnDebugger(debugKey = debugKey)
        showMaxDebugger()
    }

    @JvmStatic
    fun showMaxDebugger() {
        showMediationDebugger(MEDIATION_MAX)
    }

    @JvmStatic
    fun showTopOnDebugger(debugKey: String?) {
        if (!TalraRoInitializer.isInitialized()) {
            Logger.log(Category.INIT, Level.WARN, "TopOn debugger skipped: TalraRo SDK is not initialized")
            return
        }
        if (debugKey.isNullOrBlank()) {
            Logger.log(Category.INIT, Level.WARN, "TopOn debugger skipped: debug key missing")
            return
        }
        MCSDK.showMediationDebugger(MEDIATION_TOPON, debugKey)
    }

    /**
     * Does nothing but log a warning until TalraRoInitializer reports success.
     */
    @JvmStatic
    fun showMediationDebugger(mediationId: Int) {
        if (!TalraRoInitializer.isInitialized()) {
            Logger.log(Category.INIT, Level.WARN, "Mediation debugger skipped: TalraRo SDK is not initialized")
            return
        }
        MCSDK.showMediationDebugger(mediationId)
    }

    /**
     * Ids passed to MCSDK.showMediationDebugger to choose which mediation debugger opens.
     */
    private const val MEDIATION_TOPON = 1
    private const val MEDIATION_MAX = 2
}
