/*
 * Holds the process-wide debug-topic flag that FcmHelper reads when naming topics. It also reports
 * whether the device currently has a validated internet connection.
 */
package com.talraro.sdk.talraro.fcm

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object TalraRoFcmUtils {

    /**
     * Volatile so that a value set from one thread is seen by the IO coroutines that build topic
     * names.
     */
    @Volatile
    private var isDebugModeEnabled: Boolean = false

    fun setDebugTopics(isDebug: Boolean) {
        isDebugModeEnabled = isDebug
    }

    fun isDebug(): Boolean {
        return isDebugModeEnabled
    }

    fun isNetworkAvailable(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A missing active network or missing capabilities both count as offline.
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
            // Both INTERNET and VALIDATED are required, so a network that offers internet but has
            // not passed validation is treated as offline.
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (e: Exception) {
            false
        }
    }
}
