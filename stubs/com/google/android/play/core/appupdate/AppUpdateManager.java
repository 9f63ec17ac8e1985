// Stands in for Play Core's in-app update AppUpdateManager (com.google.android.play:app-update): a store that
// knows the app's newest version code from the system property "play.appupdate.newestVersionCode" (none by default).
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Play's manager, availability comes from the system property compared with the installed
 * version code, and startUpdateFlowForResult shows no screen: it only posts DOWNLOADING then
 * DOWNLOADED for FLEXIBLE, or INSTALLED otherwise, to listeners on the main looper, and
 * completeUpdate posts INSTALLED without restarting the app.
 */
public class AppUpdateManager {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();

    AppUpdateManager(Context context) {
        this.context = context;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        Long newest = Long.getLong("play.appupdate.newestVersionCode");
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
            return Tasks.forResult(new AppUpdateInfo(newest != null && newest > installed
                    ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE));
        } catch (PackageManager.NameNotFoundException e) {
            return Tasks.forException(e);
        }
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, @AppUpdateType int type, Activity activity, int requestCode) {
        if (!info.isUpdateTypeAllowed(type)) return false;
        if (type == AppUpdateType.FLEXIBLE) {
            report(InstallStatus.DOWNLOADING);
            report(InstallStatus.DOWNLOADED);
        } else {
            report(InstallStatus.INSTALLED);
        }
        return true;
    }

    public Task<Void> completeUpdate() {
        report(InstallStatus.INSTALLED);
        return Tasks.forResult(null);
    }

    private void report(@InstallStatus int status) {
        main.post(() -> {
            for (InstallStateUpdatedListener l : new ArrayList<>(listeners)) l.onStateUpdate(new InstallState(status));
        });
    }
}
