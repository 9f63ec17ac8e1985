// Stand-in for the ad-mediation SDK: a banner view that draws a placeholder with the placement's name.
package com.mcsdk.banner.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import com.mcsdk.core.api.MCBaseAd;
import com.mcsdk.core.api.MCRevenueListener;
import java.util.Map;

public class MCAdView extends View {
    private final String placement;
    private final MCBaseAd<MCAdViewAdListener> ad;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private MCBannerSize bannerSize = MCBannerSize.BANNER;
    private Map<String, Object> loadExtraParameter;
    private Map<String, String> extraParameter;

    public MCAdView(Context context, String placement) {
        super(context);
        this.placement = placement;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
        ad = new MCBaseAd<MCAdViewAdListener>(placement, 0) {
            @Override
            protected void loaded() {
                super.loaded();
                displayed();
                setOnClickListener(v -> listener.onAdClicked(info));
                invalidate();
            }
        };
    }

    public MCBannerSize getBannerSize() {
        return bannerSize;
    }

    public void setBannerSize(MCBannerSize bannerSize) {
        this.bannerSize = bannerSize;
    }

    public MCAdViewAdListener getListener() {
        return ad.getListener();
    }

    public void setListener(MCAdViewAdListener listener) {
        ad.setListener(listener);
    }

    public void setRevenueListener(MCRevenueListener listener) {
        ad.setRevenueListener(listener);
    }

    public Map<String, Object> getLoadExtraParameter() {
        return loadExtraParameter;
    }

    /** "key_width" and "key_height" (px) set the view's size. */
    public void setLoadExtraParameter(Map<String, Object> loadExtraParameter) {
        this.loadExtraParameter = loadExtraParameter;
        requestLayout();
    }

    public Map<String, String> getExtraParameter() {
        return extraParameter;
    }

    public void setExtraParameter(Map<String, String> extraParameter) {
        this.extraParameter = extraParameter;
    }

    public void loadAd() {
        ad.loadAd();
    }

    public void destroy() {
        ad.destroy();
        setOnClickListener(null);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(size("key_width", getDefaultSize(0, widthSpec)), size("key_height", getDefaultSize(0, heightSpec)));
    }

    private int size(String key, int fallback) {
        Object value = loadExtraParameter == null ? null : loadExtraParameter.get(key);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!ad.isReady()) return;
        canvas.drawColor(Color.LTGRAY);
        canvas.drawText(placement, getWidth() / 2f, getHeight() / 2f, paint);
    }
}
