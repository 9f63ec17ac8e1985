/*
 * Sets up two open-app ad flows. The first is bound to the Application and turns off reloading
 * after dismiss and after pause. The second is for a splash Activity and shows the ad only after
 * loadAd reports it loaded.
 */
package com.talraro.sdk.talraro.howtouse

import android.app.Activity
import android.app.Application
import android.view.ViewGroup
import com.talraro.sdk.talraro.open_app_ad.OpenAppAd
import com.talraro.sdk.talraro.open_app_ad.OpenAppAdForSplash

object OpenAppHowToUse {
    fun appOpen(application: Application, openAppId: String, container: ViewGroup) {
        val appOpenAd = OpenAppAd(application, openAppId, true, true, true)
        appOpenAd.setOpenAdContainer(container).setReloadOnDismiss(false).setReloadOnPause(false)
    }

    fun splashOpen(activity: Activity, openAppId: String, container: ViewGroup) {
        OpenAppAdForSplash(activity, true, openAppId, 0L).loadAd(onLoaded = {
            OpenAppAdForSplash(activity, true, openAppId, 0L).showAdIfAvailable(activity, container)
        })
    }
}
