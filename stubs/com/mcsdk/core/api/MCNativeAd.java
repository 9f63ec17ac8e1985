// Stand-in for the ad-mediation SDK: the assets of a native ad, made from its placement.
package com.mcsdk.core.api;

public class MCNativeAd {
    final String title;
    final String body;
    final String advertiser;
    final String callToAction;

    public MCNativeAd(String placement) {
        title = "Ad: " + placement;
        body = "An ad served for placement " + placement;
        advertiser = "Advertiser of " + placement;
        callToAction = "Open " + placement;
    }
}
