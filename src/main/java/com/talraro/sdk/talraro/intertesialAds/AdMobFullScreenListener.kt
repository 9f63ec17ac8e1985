/*
 * Full-screen ad event callbacks; every method defaults to a no-op.
 */
package com.talraro.sdk.talraro.intertesialAds

interface AdMobFullScreenListener {

    fun fullScreenAdNotAvailable() {}
    fun fullScreenAdShow() {}
    fun fullScreenAdFailedToShow() {}
    fun fullScreenAdDismissed() {}

}
