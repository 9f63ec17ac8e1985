/*
 * Wraps the shared FirebaseRemoteConfig instance. Typed getters read whatever values are currently
 * active or set as defaults. Two initializers set the minimum fetch interval, register defaults,
 * and then fetch and activate. When that completes, the value under jsonKey goes to onSuccess as a
 * string, and failures go to onFailure, but only while the Activity, held through a WeakReference,
 * is still alive and not finishing. The initializers differ only in the defaults resource, the
 * fallback interval and the log text.
 */
package com.talraro.sdk.talraro.remote_config

import android.app.Activity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.get
import com.google.firebase.remoteconfig.remoteConfigSettings
import com.talraro.sdk.R
import com.talraro.sdk.talraro.constants.AppUtils
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger
import java.lang.ref.WeakReference

class RemoteConfiguration(
    private val activity: Activity
) {
    /**
     * FirebaseRemoteConfig.getInstance() returns the default app's singleton, so every
     * RemoteConfiguration shares the same values and settings.
     */
    private var remoteConfig: FirebaseRemoteConfig? = FirebaseRemoteConfig.getInstance()

    /**
     * Each getter only delegates; until an initializer's fetch has activated new values, it sees
     * earlier activated values or defaults.
     */
    fun getRemoteConfigBoolean(booleanKey: String): Boolean? {
        return remoteConfig?.getBoolean(booleanKey)
    }

    fun getRemoteConfigLong(stringKey: String): Long? {
        return remoteConfig?.getLong(stringKey)
    }

    fun getRemoteConfigDouble(doubleKey: String): Double? {
        return remoteConfig?.getDouble(doubleKey)
    }

    fun getRemoteConfigString(stringKey: String): String? {
        return remoteConfig?.getString(stringKey)
    }

    /**
     * defaultXmlFile is an XML resource id for setDefaultsAsync. The hour count goes through
     * AppUtils.getFetchInterval, and the result is used as the minimum fetch interval in seconds.
     */
    fun initializeConfig(
        defaultXmlFile: Int,
        jsonKey: String,
        onSuccess: (String) -> Unit,
        onFailure: (Exception) -> Unit,
        minimumFetchIntervalInHours: Long = 1
    ) {
        // Zero or negative hours fall back to 1: 0 or -3 become 1, while 4 stays 4.
        val fetchIntervalInHours = if (minimumFetchIntervalInHours <= 0) {
            1L
        } else {
            minimumFetchIntervalInHours
        }

        try {
            val configSettings = remoteConfigSettings {
                setMinimumFetchIntervalInSeconds(AppUtils.getFetchInterval(fetchIntervalInHours))
                Logger.log(
                    Level.DEBUG,
                    Category.General,
                    "remote fetch interval in debug 60 seconds and in release $fetchIntervalInHours hours"
                )
            }

            remoteConfig?.setConfigSettingsAsync(configSettings)
            remoteConfig?.setDefaultsAsync(defaultXmlFile)

            // Lets the Activity be collected while the fetch is pending; the listener checks it
            // before calling back.
            val activityRef = WeakReference(activity) // Use a WeakReference to prevent memory leaks

            remoteConfig?.fetchAndActivate()?.addOnCompleteListener { task ->
                val safeActivity = activityRef.get()
                // If the Activity is gone, finishing or destroyed, neither onSuccess nor onFailure
                // runs, so the caller gets no result at all.
                if (safeActivity != null && !safeActivity.isFinishing && !safeActivity.isDestroyed) {
                    try {
                        if (task.isSuccessful) {
                            // In fetchAndActivate, true means fetched values were activated and
                            // false means nothing new was activated; here the value is only
                            // logged.
                            val updated = task.result
                            Logger.log(
                                Level.DEBUG,
                                Category.General,
                                "Config params updated: $updated"
                            )

                            val remoteJsonValues = remoteConfig?.get(jsonKey)?.asString()
                            // onSuccess runs only for a non-null string. An exception thrown by
                            // onSuccess itself is caught below and passed to onFailure.
                            remoteJsonValues?.let {
                                onSuccess(it)
                            }
                        } else {
                            // onFailure is skipped when the failed task carries no exception,
                            // though the failure is still logged.
                            task.exception?.let(onFailure)
                            Logger.log(
                                Level.ERROR,
                                Category.General,
                                "Remote Fetch failed:${task.exception?.message}",
                                task.exception
                            )
                        }
                    } catch (e: Exception) {
                        // Catches errors from reading the value or from either callback; if
                        // onFailure throws here, that exception leaves the listener.
                        onFailure(e)
                        Logger.log(
                            Level.ERROR,
                            Category.General,
                            "Remote Fetch failed:${e.message}",
                            e
                        )
                    }
                } else {
                    Logger.log(
                        Level.WARN,
                        Category.General,
                        "Activity is no longer valid, skipping callback."
                    )
                }
            }
        } catch (ex: Exception) {
            // Synchronous setup errors are only logged; onFailure is not called for them.
            Logger.log(
                Level.ERROR,
                Category.General,
                "Error initializing config: ${ex.message}",
                ex
            )
        }
    }

    /**
     * Same flow as initializeConfig, but always uses the bundled ads_sdk_remote_config_defaults
     * and a 6-hour default interval.
     */
    fun initializeSDKConfig(
        jsonKey: String,
        onSuccess: (String) -> Unit,
        onFailure: (Exception) -> Unit,
        minimumFetchIntervalInHours: Long = 6
    ) {
        // Zero or negative hours fall back to 6 here: -1 becomes 6, unlike the 1-hour fallback in
        // initializeConfig.
        val fetchIntervalInHours = if (minimumFetchIntervalInHours <= 0) {
            6L
        } else {
            minimumFetchIntervalInHours
        }

        try {
            val configSettings = remoteConfigSettings {
                setMinimumFetchIntervalInSeconds(AppUtils.getFetchInterval(fetchIntervalInHours))
                Logger.log(
                    Level.DEBUG,
                    Category.General,
                    "remote fetch interval in debug 60 seconds and in release $fetchIntervalInHours hours"
                )
            }

            remoteConfig?.setConfigSettingsAsync(configSettings)
            // Default config file
            remoteConfig?.setDefaultsAsync(R.xml.ads_sdk_remote_config_defaults)

            val activityRef = WeakReference(activity) // Use a WeakReference to prevent memory leaks

            remoteConfig?.fetchAndActivate()?.addOnCompleteListener { task ->
                val safeActivity = activityRef.get()
                // Same liveness check: an Activity that is gone, finishing or destroyed means no
                // callback.
                if (safeActivity != null && !safeActivity.isFinishing && !safeActivity.isDestroyed) {
                    try {
                        if (task.isSuccessful) {
                            val updated = task.result
                            Logger.log(
                                Level.DEBUG,
                                Category.General,
                                "Config params updated: $updated"
                            )

                            val remoteJsonValues = remoteConfig?.get(jsonKey)?.asString()
                            remoteJsonValues?.let { onSuccess(it) }
                        } else {
                            // As in initializeConfig, a failed task without an exception is only
                            // logged.
                            task.exception?.let(onFailure)
                            Logger.log(
                                Level.ERROR,
                                Category.General,
                                "Remote Fetch failed:${task.exception?.message}",
                                task.exception
                            )
                        }
                    } catch (e: Exception) {
                        onFailure(e)
                        Logger.log(
                            Level.ERROR,
                            Category.General,
                            "Remote Fetch failed:${e.message}",
                            e
                        )
                    }
                } else {
                    Logger.log(
                        Level.WARN,
                        Category.General,
                        "Activity is no longer valid, skipping callback."
                    )
                }
            }
        } catch (ex: Exception) {
            // Setup exceptions here are also only logged and never reach onFailure.
            Logger.log(
                Level.ERROR,
                Category.General,
                "Error initializing SDK config: ${ex.message}",
                ex
            )
        }
    }
}
