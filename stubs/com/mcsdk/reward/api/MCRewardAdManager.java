// Stand-in for the ad-mediation SDK: the one rewarded ad, shown as a full-screen dialog; closing it grants the reward.
package com.mcsdk.reward.api;

import android.app.Activity;
import com.mcsdk.core.api.MCBaseAd;
import com.mcsdk.core.api.MCReward;
import java.util.Map;

public class MCRewardAdManager extends MCBaseAd<MCRewardAdManagerListener> {
    private static final MCRewardAdManager INSTANCE = new MCRewardAdManager();
    private Map<String, Object> loadExtraParameter;
    private Map<String, String> extraParameter;

    private MCRewardAdManager() {
        super("rewarded", 0);
    }

    public static MCRewardAdManager getInstance() {
        return INSTANCE;
    }

    public void setLoadExtraParameter(Map<String, Object> loadExtraParameter) {
        this.loadExtraParameter = loadExtraParameter;
    }

    public void setExtraParameter(Map<String, String> extraParameter) {
        this.extraParameter = extraParameter;
    }

    public void load() {
        loadAd();
    }

    public void show(Activity activity) {
        showDialog(activity);
    }

    @Override
    protected void finished() {
        listener.onAdLoadFinished();
    }

    @Override
    protected void displayed() {
        super.displayed();
        listener.onRewardedVideoStarted(info);
        listener.onAdRevenuePaid(info);
    }

    @Override
    protected void hidden() {
        listener.onRewardedVideoCompleted(info);
        listener.onUserRewarded(info, new MCReward(placement, 1));
        super.hidden();
    }
}
