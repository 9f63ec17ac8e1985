// Stand-in for the ad-mediation SDK: an interstitial, shown as a full-screen dialog.
package com.mcsdk.interstitial.api;

import android.app.Activity;
import android.content.Context;
import com.mcsdk.core.api.MCAdListener;
import com.mcsdk.core.api.MCBaseAd;

public class MCInterstitialAd extends MCBaseAd<MCAdListener> {
    public MCInterstitialAd(Context context, String placement) {
        super(placement, 0);
    }

    public void showAd(Activity activity, String scenario) {
        showDialog(activity);
    }
}
