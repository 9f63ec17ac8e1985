/*
 * Starts the SDK in test mode with an app id and key. Both callback bodies are empty, so neither
 * success nor failure leads to any action here.
 */
package com.talraro.sdk.talraro.howtouse

import android.content.Context
import com.talraro.sdk.talraro.TalraRoDebug
import com.talraro.sdk.talraro.TalraRoInitializer

object InitializationHowToUse {

    fun initialize(context: Context, appId: String, appKey: String) {

        ///Use in test mode
        TalraRoDebug.enableTestMode(true)

        TalraRoInitializer.initialize(context, appId, appKey, true, object : TalraRoInitializer.Callback {
            override fun onInitialized() {
            }

            override fun onInitializationFailed(message: String) {
            }
        })
    }
}
