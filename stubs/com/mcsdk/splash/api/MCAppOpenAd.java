// Stand-in for the ad-mediation SDK: an app-open ad, shown as a view in the given container.
package com.mcsdk.splash.api;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import com.mcsdk.core.api.MCBaseAd;

public class MCAppOpenAd extends MCBaseAd<MCAppOpenAdListener> {
    public MCAppOpenAd(Context context, String placement, int timeoutMs) {
        super(placement, timeoutMs);
    }

    public void showAd(Activity activity, ViewGroup container, String scenario) {
        showIn(container);
    }
}
