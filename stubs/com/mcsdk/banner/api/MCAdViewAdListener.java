// Stand-in for the ad-mediation SDK: the events of a banner view.
package com.mcsdk.banner.api;

import com.mcsdk.core.api.MCAdInfo;
import com.mcsdk.core.api.MCAdListener;

public interface MCAdViewAdListener extends MCAdListener {
    void onAdExpanded(MCAdInfo info);

    void onAdCollapsed(MCAdInfo info);
}
