/*
 * Picks the log label and, together with the id, the ready and loading checks.
 */
package com.talraro.sdk.talraro.native_ad

enum class NativeAdType {
    DEFAULT_AD,
    PRE_CACHE_AD,
    EXIT_SCREEN_AD,
}
