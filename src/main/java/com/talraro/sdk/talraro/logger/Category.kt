/*
 * Defines log categories, each holding the suffix Logger appends to its tag.
 */
package com.talraro.sdk.talraro.logger

enum class Category(internal val logName: String) {
    IAU("IAU"),
    IAR("IAR"),
    Billing("Billing"),
    FCM("FCM"),
    ConsentForm("ConsentForm"),

    AdValidation("AdValidation"),

    FullScreenAd("FullScreenAd"),

    NativeAd("NativeAd"),

    BannerAd("BannerAd"),

    RewardedAd("RewardedAd"),

    OpenAppAd("OpenAppAd"),

    SplashOpenAd("SplashOpenAd"),

    General("General"),

    RewardedInterAd("RewardedInterAd"),
    /**
     * From here on each entry copies an earlier entry's logName, so INIT and General log under one
     * tag; those earlier constants already exist when these initialize.
     */
    INIT(General.logName),
    CONSENT(ConsentForm.logName),
    SPLASH(SplashOpenAd.logName),
    FULL_SCREEN(FullScreenAd.logName),
    BANNER(BannerAd.logName),
    NATIVE(NativeAd.logName),
    REWARDED(RewardedAd.logName),
    GATE(AdValidation.logName),
}
