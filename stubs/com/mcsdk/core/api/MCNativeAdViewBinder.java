// Stand-in for the ad-mediation SDK: names the views of a custom native layout.
package com.mcsdk.core.api;

import android.view.View;

public class MCNativeAdViewBinder {
    final View root;
    int titleId;
    int bodyId;
    int advertiserId;
    int callToActionId;
    int iconId;
    int mediaId;
    int optionsId;

    private MCNativeAdViewBinder(View root) {
        this.root = root;
    }

    public static class Builder {
        private final MCNativeAdViewBinder binder;

        public Builder(View root) {
            binder = new MCNativeAdViewBinder(root);
        }

        public Builder setTitleTextViewId(int id) {
            binder.titleId = id;
            return this;
        }

        public Builder setBodyTextViewId(int id) {
            binder.bodyId = id;
            return this;
        }

        /** The stand-in's ads carry no rating. */
        public Builder setStarRatingContentViewGroupId(int id) {
            return this;
        }

        public Builder setAdvertiserTextViewId(int id) {
            binder.advertiserId = id;
            return this;
        }

        public Builder setIconImageViewId(int id) {
            binder.iconId = id;
            return this;
        }

        public Builder setMediaContentViewGroupId(int id) {
            binder.mediaId = id;
            return this;
        }

        public Builder setMediaContentFrameLayoutId(int id) {
            binder.mediaId = id;
            return this;
        }

        public Builder setOptionsContentViewGroupId(int id) {
            binder.optionsId = id;
            return this;
        }

        public Builder setCallToActionButtonId(int id) {
            binder.callToActionId = id;
            return this;
        }

        public MCNativeAdViewBinder build() {
            return binder;
        }
    }
}
