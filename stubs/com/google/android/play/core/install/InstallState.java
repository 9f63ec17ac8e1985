// Stands in for Play Core's InstallState: the status an install has reached.
package com.google.android.play.core.install;

import com.google.android.play.core.install.model.InstallStatus;

public final class InstallState {
    private final int installStatus;

    public InstallState(@InstallStatus int installStatus) {
        this.installStatus = installStatus;
    }

    public @InstallStatus int installStatus() {
        return installStatus;
    }
}
