// Stand-in for the ad-mediation SDK: its entry point (init, privacy flags, debug switches).
package com.mcsdk.core.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class MCSDK {
    static boolean initialized;
    private static boolean logDebug;
    private static boolean hasUserConsent;
    private static boolean doNotSell;
    private static boolean ageRestricted;

    public interface InitCallback {
        void onInitFinished(InitResult result);
    }

    public static final class InitResult {
        private final String errorMsg;

        InitResult(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        public String getErrorMsg() {
            return errorMsg;
        }
    }

    private MCSDK() {}

    public static void setLogDebug(boolean enable) {
        logDebug = enable;
    }

    /** Answers on the main thread: success for a non-blank app id and key. */
    public static void init(Context context, String appId, String appKey, InitCallback callback) {
        String error = appId == null || appId.trim().isEmpty() || appKey == null || appKey.trim().isEmpty()
                ? "appId and appKey are required" : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) initialized = true;
            log("init " + appId + ": " + (error == null ? "ok" : error));
            callback.onInitFinished(new InitResult(error));
        });
    }

    public static void showMediationDebugger(int mediationId) {
        showMediationDebugger(mediationId, null);
    }

    public static void showMediationDebugger(int mediationId, String debugKey) {
        log("mediation debugger " + mediationId + " key=" + debugKey + " initialized=" + initialized
                + " consent=" + hasUserConsent + " doNotSell=" + doNotSell + " ageRestricted=" + ageRestricted);
    }

    public static void setHasUserConsent(Context context, boolean hasConsent) {
        hasUserConsent = hasConsent;
    }

    public static void setDoNotSell(Context context, boolean value) {
        doNotSell = value;
    }

    public static void setIsAgeRestrictedUser(boolean value) {
        ageRestricted = value;
    }

    private static void log(String message) {
        if (logDebug) Log.d("MCSDK", message);
    }
}
