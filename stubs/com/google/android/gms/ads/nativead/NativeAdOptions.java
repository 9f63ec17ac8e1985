// Stand-in for AdMob's NativeAdOptions: the AdChoices placement constant and its annotation.
package com.google.android.gms.ads.nativead;

public final class NativeAdOptions {
    public static final int ADCHOICES_TOP_RIGHT = 1;

    public @interface AdChoicesPlacement {}

    private NativeAdOptions() {}
}
