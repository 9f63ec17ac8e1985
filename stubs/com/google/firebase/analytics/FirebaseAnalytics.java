// Stand-in for com.google.firebase.analytics.FirebaseAnalytics: logEvent writes one log line per event (tag "FA").
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import java.util.TreeSet;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static final class Param {
        public static final String ITEM_NAME = "item_name";
    }

    /** Takes the context like the real one; logging needs nothing from it. */
    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder();
        for (String key : new TreeSet<>(params.keySet())) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(key).append('=').append(params.get(key));
        }
        Log.i("FA", "Logging event: name=" + name + ", params={" + sb + "}");
    }
}
