// Stand-in for the ad-mediation SDK: load and show plumbing shared by the stand-in's ad types.
package com.mcsdk.core.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.mcsdk.splash.api.MCAppOpenAdListener;

public class MCBaseAd<L extends MCAdListener> {
    protected static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final int LOAD_MS = 500;

    protected final String placement;
    protected int timeoutMs;
    protected L listener;
    protected MCRevenueListener revenueListener;
    protected MCAdInfo info;
    private boolean notInitialized;
    private final Runnable done = this::finishLoad;

    public MCBaseAd(String placement, int timeoutMs) {
        this.placement = placement;
        this.timeoutMs = timeoutMs;
    }

    public void setListener(L listener) {
        this.listener = listener;
    }

    public L getListener() {
        return listener;
    }

    public void setRevenueListener(MCRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public boolean isReady() {
        return info != null;
    }

    /** Answers on the main looper after LOAD_MS, or after a shorter timeout with onAdLoadTimeout. */
    public void loadAd() {
        MAIN.removeCallbacks(done);
        info = null;
        notInitialized = !MCSDK.initialized;
        MAIN.postDelayed(done, notInitialized ? 0 : timesOut() ? timeoutMs : LOAD_MS);
    }

    public void destroy() {
        MAIN.removeCallbacks(done);
        info = null;
        listener = null;
        revenueListener = null;
    }

    private boolean timesOut() {
        return timeoutMs > 0 && timeoutMs < LOAD_MS;
    }

    private void finishLoad() {
        if (notInitialized) {
            failed(new MCError(-1, "MCSDK is not initialized", null));
        } else if (timesOut()) {
            ((MCAppOpenAdListener) listener).onAdLoadTimeout();
        } else {
            info = new MCAdInfo(placement, null);
            loaded();
        }
        finished();
    }

    protected void loaded() {
        listener.onAdLoaded(info);
    }

    protected void failed(MCError error) {
        listener.onAdLoadFailed(error);
    }

    protected void finished() {}

    protected void displayed() {
        listener.onAdDisplayed(info);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(info);
    }

    /** The ad is used up once closed. */
    protected void hidden() {
        MCAdInfo shown = info;
        info = null;
        listener.onAdHidden(shown);
    }

    protected void showDialog(Activity activity) {
        if (notReady()) return;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(adView(activity, v -> dialog.dismiss()));
        dialog.setOnDismissListener(d -> hidden());
        dialog.show();
        displayed();
    }

    protected void showIn(ViewGroup container) {
        if (notReady()) return;
        container.addView(adView(container.getContext(), v -> {
            container.removeView((View) v.getParent());
            hidden();
        }), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        displayed();
    }

    private boolean notReady() {
        if (info != null) return false;
        listener.onAdDisplayFailed(null, new MCError(-2, "Ad " + placement + " is not ready", null));
        return true;
    }

    /** The placement's name (a tap on it is a click) under a close button. */
    private View adView(Context context, View.OnClickListener onClose) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(onClose);
        box.addView(close);
        TextView ad = new TextView(context);
        ad.setText(placement);
        ad.setGravity(Gravity.CENTER);
        ad.setOnClickListener(v -> listener.onAdClicked(info));
        box.addView(ad, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return box;
    }
}
