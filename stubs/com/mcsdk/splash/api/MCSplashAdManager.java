// Stand-in for the ad-mediation SDK: the one splash ad, shown as a view in the given container.
package com.mcsdk.splash.api;

import android.app.Activity;
import android.view.ViewGroup;
import com.mcsdk.core.api.MCBaseAd;

public class MCSplashAdManager extends MCBaseAd<MCSplashAdManagerListener> {
    private static final MCSplashAdManager INSTANCE = new MCSplashAdManager();

    private MCSplashAdManager() {
        super("splash", 0);
    }

    public static MCSplashAdManager getInstance() {
        return INSTANCE;
    }

    public void setFetchTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void load() {
        loadAd();
    }

    public void show(Activity activity, ViewGroup container) {
        showIn(container);
    }

    @Override
    protected void finished() {
        listener.onAdLoadFinished();
    }

    @Override
    protected void displayed() {
        super.displayed();
        listener.onAdRevenuePaid(info);
    }
}
