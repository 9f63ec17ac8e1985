/*
 * Enumerates three interstitial ad kinds: default, new-instance and exit.
 */
package com.talraro.sdk.talraro.intertesialAds

enum class InterstitialAdType {
    DEFAULT_AD,
    NEW_INSTANCE_AD,
    EXIT_AD
}
