// Stand-in for the ad-mediation SDK: the events of a native ad.
package com.mcsdk.nativead.api;

import com.mcsdk.core.api.MCAdInfo;
import com.mcsdk.core.api.MCError;
import com.mcsdk.core.api.MCNativeAdView;

public interface MCNativeAdListener {
    void onAdLoaded(MCNativeAdView view, MCAdInfo info);

    void onAdLoadFailed(MCError error);

    void onAdClicked(MCAdInfo info);

    void onAdDisplayed(MCAdInfo info);

    void onAdHidden(MCAdInfo info);
}
