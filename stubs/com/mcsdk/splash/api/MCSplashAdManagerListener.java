// Stand-in for the ad-mediation SDK: the events of the splash ad.
package com.mcsdk.splash.api;

import com.mcsdk.core.api.MCAdInfo;

public interface MCSplashAdManagerListener extends MCAppOpenAdListener {
    void onAdLoadFinished();

    void onAdRevenuePaid(MCAdInfo info);
}
