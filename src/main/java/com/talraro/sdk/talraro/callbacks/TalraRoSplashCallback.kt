/*
 * Splash callback adding show, close, skip and time-over hooks to the base events, all no-ops by
 * default.
 */
package com.talraro.sdk.talraro.callbacks

/**
 * Splash ad callback.
 */
open class TalraRoSplashCallback : TalraRoAdCallback() {

    open fun onAdShow() {}
    open fun onAdClose() {}
    open fun onAdSkip() {}
    open fun onAdTimeOver() {}
}
