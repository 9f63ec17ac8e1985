// Stand-in for the ad-mediation SDK: the banner formats.
package com.mcsdk.banner.api;

public enum MCBannerSize {
    BANNER,
    MREC,
    LEADER
}
