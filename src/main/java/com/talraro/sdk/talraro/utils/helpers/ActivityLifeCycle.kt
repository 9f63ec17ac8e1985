package com.talraro.sdk.talraro.utils.helpers

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The callback registered on the application. It fires for every activity of the app and passes
 * each event on unchanged; filtering by activity is left to the wrapped callbacks.
 */
class ActivityLifeCycle(private val callbacks: ActivityLifeCycleCallbacks) :
    Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        callbacks.onActivityCreated(activity, savedInstanceState)
    }

    override fun onActivityStarted(activity: Activity) {
        callbacks.onActivityStarted(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        callbacks.onActivityResumed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        callbacks.onActivityPaused(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        callbacks.onActivityStopped(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        callbacks.onActivitySaveInstanceState(activity, outState)
    }

    override fun onActivityDestroyed(activity: Activity) {
        callbacks.onActivityDestroyed(activity)
    }
}
