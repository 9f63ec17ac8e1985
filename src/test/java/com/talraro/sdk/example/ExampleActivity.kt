package com.talraro.sdk.example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.talraro.sdk.talraro.howtouse.BannerHowToUse
import com.talraro.sdk.talraro.howtouse.InterstitialHowToUse

/** One screen with a banner container; it loads a banner and loads and shows an interstitial. */
class ExampleActivity : Activity() {
    lateinit var bannerContainer: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bannerContainer = FrameLayout(this)
        setContentView(bannerContainer)
        BannerHowToUse.load(this, "example_banner", bannerContainer, null)
        InterstitialHowToUse.loadAndShow(this, "example_interstitial")
    }
}
