// Stand-in for the ad-mediation SDK: its unit helper.
package com.mcsdk.core.api;

import android.content.Context;

public final class MCSDKUtil {
    private MCSDKUtil() {}

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
