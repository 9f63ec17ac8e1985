package com.talraro.sdk.talraro.utils.helpers

import android.app.Activity
import android.os.Bundle

/**
 * The events ActivityLifeCycle hands on. Every method has an empty default, so callers override
 * only the ones they need.
 */
interface ActivityLifeCycleCallbacks {
    fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    fun onActivityStarted(activity: Activity) {}
    fun onActivityResumed(activity: Activity) {}
    fun onActivityPaused(activity: Activity) {}
    fun onActivityStopped(activity: Activity) {}
    fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    fun onActivityDestroyed(activity: Activity) {}
}
