// Stands in for Play Core's in-app update AppUpdateInfo: whether an update is available; both types allowed when so.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public final class AppUpdateInfo {
    private final int updateAvailability;

    AppUpdateInfo(@UpdateAvailability int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    public @UpdateAvailability int updateAvailability() {
        return updateAvailability;
    }

    public boolean isUpdateTypeAllowed(@AppUpdateType int type) {
        return updateAvailability == UpdateAvailability.UPDATE_AVAILABLE;
    }
}
