package com.talraro.sdk.example

import android.app.Application
import com.talraro.sdk.talraro.deviceReady
import com.talraro.sdk.talraro.howtouse.InitializationHowToUse

/** The host app: a device's network and WebView, Firebase, then the SDK as howtouse/ shows. */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        deviceReady(app = this)
        InitializationHowToUse.initialize(this, "example-app-id", "example-app-key")
    }
}
