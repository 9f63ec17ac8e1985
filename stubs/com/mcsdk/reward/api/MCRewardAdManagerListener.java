// Stand-in for the ad-mediation SDK: the events of the rewarded ad.
package com.mcsdk.reward.api;

import com.mcsdk.core.api.MCAdInfo;
import com.mcsdk.core.api.MCAdListener;
import com.mcsdk.core.api.MCReward;

public interface MCRewardAdManagerListener extends MCAdListener {
    void onAdLoadFinished();

    void onAdRevenuePaid(MCAdInfo info);

    void onUserRewarded(MCAdInfo info, MCReward reward);

    void onUserRewardFailed(MCAdInfo info);

    void onRewardedVideoStarted(MCAdInfo info);

    void onRewardedVideoCompleted(MCAdInfo info);
}
