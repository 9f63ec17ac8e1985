// Stand-in for the ad-mediation SDK: the view a native ad renders into.
package com.mcsdk.core.api;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MCNativeAdView extends FrameLayout {
    private final TextView title;
    private final TextView body;
    private final TextView advertiser;
    private final TextView callToAction;
    private final View[] slots;

    /** A plain layout of its own: title, body, advertiser and call to action. */
    public MCNativeAdView(Context context) {
        super(context);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        title = text(box);
        body = text(box);
        advertiser = text(box);
        callToAction = text(box);
        slots = new View[0];
        addView(box);
    }

    /** The binder's layout, whose named views get the ad's texts. */
    public MCNativeAdView(MCNativeAdViewBinder binder, Context context) {
        super(context);
        View root = binder.root;
        title = root.findViewById(binder.titleId);
        body = root.findViewById(binder.bodyId);
        advertiser = root.findViewById(binder.advertiserId);
        callToAction = root.findViewById(binder.callToActionId);
        slots = new View[] {root.findViewById(binder.iconId), root.findViewById(binder.mediaId),
                root.findViewById(binder.optionsId)};
        addView(root);
    }

    public void render(MCNativeAd ad) {
        fill(ad.title, ad.body, ad.advertiser, ad.callToAction, VISIBLE);
    }

    public void recycle() {
        fill(null, null, null, null, GONE);
    }

    private void fill(String t, String b, String a, String c, int slotVisibility) {
        set(title, t);
        set(body, b);
        set(advertiser, a);
        set(callToAction, c);
        for (View slot : slots) if (slot != null) slot.setVisibility(slotVisibility);
    }

    private static void set(TextView view, String text) {
        if (view != null) view.setText(text);
    }

    private static TextView text(LinearLayout box) {
        TextView view = new TextView(box.getContext());
        box.addView(view);
        return view;
    }
}
