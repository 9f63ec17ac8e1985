// Stand-in for the ad-mediation SDK: the events of an app-open ad.
package com.mcsdk.splash.api;

import com.mcsdk.core.api.MCAdListener;

public interface MCAppOpenAdListener extends MCAdListener {
    void onAdLoadTimeout();
}
