/*
 * Initializes the MCSDK mediation core and records success in a volatile flag that other classes
 * read through isInitialized. A call validates its inputs and short-circuits if initialization has
 * already succeeded. Otherwise it configures SDK and MCSDK logging, runs the WebView check,
 * registers the network observer and then calls MCSDK.init. The outcome is reported through the
 * optional Callback and logged.
 */
package com.talraro.sdk.talraro

import android.content.Context

import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import com.talraro.sdk.talraro.utils.TalraRoAdGate
import com.mcsdk.core.api.MCSDK


object TalraRoInitializer {

    interface Callback {
        fun onInitialized()
        fun onInitializationFailed(message: String)
    }

    /**
     * Volatile so a value written from the MCSDK.init result lambda is visible to readers on other
     * threads; it is set only on success.
     */
    @Volatile
    private var initialized = false

    @JvmStatic
    fun initialize(
        context: Context?,
        appId: String?,
        appKey: String?,
        enableDebugLogs: Boolean,
        callback: Callback? = null,
    ) {
        val appContext = context?.applicationContext

        // Missing context, appId or appKey fails at once, even if an earlier call already
        // initialized the SDK.
        if (appContext == null || appId.isNullOrBlank() || appKey.isNullOrBlank()) {
            val errorMessage = "TalraRo init skipped: context/appId/appKey missing"
            Logger.log(Category.INIT, Level.ERROR, errorMessage)
            callback?.onInitializationFailed(errorMessage)
            return
        }

        // Only a completed success is detected here; until the init result sets the flag, further
        // calls repeat the setup and call MCSDK.init again.
        if (initialized) {
            callback?.onInitialized()
            return
        }

        if (enableDebugLogs) {
            Logger.enableLogging()
        } else {
            Logger.disableLoggingInProd()
        }
        MCSDK.setLogDebug(enableDebugLogs)
        TalraRoAdGate.checkWebViewEnabled(appContext)
        TalraRoAdGate.registerNetworkObserver(appContext)

        Logger.log(Category.INIT, Level.INFO, "Initializing TalraRo SDK")

        MCSDK.init(appContext, appId, appKey) { result ->
            val errorMsg = result?.getErrorMsg()
            // A null result or a blank error message both count as success.
            if (errorMsg.isNullOrBlank()) {
                initialized = true
                Logger.log(Category.INIT, Level.INFO, "TalraRo SDK initialized")
                callback?.onInitialized()
            } else {
                Logger.log(Category.INIT, Level.ERROR, "TalraRo SDK init failed: $errorMsg")
                callback?.onInitializationFailed(errorMsg)
            }
        }
    }

    @JvmStatic
    fun isInitialized(): Boolean = initialized
}
