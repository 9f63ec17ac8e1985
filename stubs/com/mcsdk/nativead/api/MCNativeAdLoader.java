// Stand-in for the ad-mediation SDK: loads a native ad and renders it into an MCNativeAdView.
package com.mcsdk.nativead.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.mcsdk.core.api.MCAdInfo;
import com.mcsdk.core.api.MCAdListener;
import com.mcsdk.core.api.MCBaseAd;
import com.mcsdk.core.api.MCError;
import com.mcsdk.core.api.MCNativeAd;
import com.mcsdk.core.api.MCNativeAdView;
import com.mcsdk.core.api.MCRevenueListener;

public class MCNativeAdLoader {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MCBaseAd<MCAdListener> ad;
    private MCNativeAdListener nativeListener;
    private MCRevenueListener revenueListener;

    public MCNativeAdLoader(Context context, String placement) {
        ad = new MCBaseAd<MCAdListener>(placement, 0) {
            @Override
            protected void loaded() {
                info = new MCAdInfo(placement, new MCNativeAd(placement));
                MCNativeAdView view = new MCNativeAdView(context);
                view.render(info.getNativeAd());
                nativeListener.onAdLoaded(view, info);
            }

            @Override
            protected void failed(MCError error) {
                nativeListener.onAdLoadFailed(error);
            }
        };
    }

    public void setNativeAdListener(MCNativeAdListener listener) {
        nativeListener = listener;
    }

    public void setRevenueListener(MCRevenueListener listener) {
        revenueListener = listener;
    }

    public void loadAd() {
        ad.loadAd();
    }

    /** Puts the ad's texts into the view; a tap is a click, and the impression follows on the main looper. */
    public void render(MCNativeAdView view, MCAdInfo info) {
        view.render(info.getNativeAd());
        view.setOnClickListener(v -> nativeListener.onAdClicked(info));
        main.post(() -> {
            nativeListener.onAdDisplayed(info);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(info);
        });
    }

    public void destroy() {
        main.removeCallbacksAndMessages(null);
        ad.destroy();
        nativeListener = null;
        revenueListener = null;
    }
}
