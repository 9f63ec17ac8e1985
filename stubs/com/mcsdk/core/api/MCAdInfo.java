// Stand-in for the ad-mediation SDK: what a loaded ad reports about itself.
package com.mcsdk.core.api;

public class MCAdInfo {
    private final String placement;
    private final MCNativeAd nativeAd;

    public MCAdInfo(String placement, MCNativeAd nativeAd) {
        this.placement = placement;
        this.nativeAd = nativeAd;
    }

    public MCNativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    public String toString() {
        return "MCAdInfo{placement=" + placement + "}";
    }
}
