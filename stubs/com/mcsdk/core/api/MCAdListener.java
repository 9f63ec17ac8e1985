// Stand-in for the ad-mediation SDK: the events of a full-screen ad.
package com.mcsdk.core.api;

public interface MCAdListener {
    void onAdLoaded(MCAdInfo info);

    void onAdLoadFailed(MCError error);

    void onAdDisplayed(MCAdInfo info);

    void onAdHidden(MCAdInfo info);

    void onAdClicked(MCAdInfo info);

    void onAdDisplayFailed(MCAdInfo info, MCError error);
}
