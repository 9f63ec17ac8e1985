// Stand-in for the ad-mediation SDK: the listener setRevenueListener takes; called when an ad is displayed.
package com.mcsdk.core.api;

public interface MCRevenueListener {
    void onAdRevenuePaid(MCAdInfo info);
}
