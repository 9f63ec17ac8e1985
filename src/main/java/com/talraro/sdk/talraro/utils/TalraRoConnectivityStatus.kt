/*
 * Keeps one TalraRoConnectivityLiveData built on the application context and answers connectivity
 * queries from it. registerNetworkObserver creates the live data and a logging observer once, then
 * attaches the observer forever. unregisterNetworkObserver detaches and drops both. After that,
 * every query returns false or UNAVAILABLE until register is called again.
 */
package com.talraro.sdk.talraro.utils

import android.content.Context
import androidx.lifecycle.Observer
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger

object TalraRoConnectivityStatus {
    private var connectivityLiveData: TalraRoConnectivityLiveData? = null
    private var networkLiveDataObserver: Observer<Boolean>? = null


    @JvmStatic
    fun registerNetworkObserver(context: Context?) {
        // A null context leaves all state untouched.
        val applicationContext = context?.applicationContext ?: return
        if (connectivityLiveData == null) {
            connectivityLiveData = TalraRoConnectivityLiveData(applicationContext)
        }
        if (networkLiveDataObserver == null) {
            networkLiveDataObserver = Observer { connected ->
                Logger.log(
                    Level.DEBUG,
                    Category.General,
                    "ConnectivityStatus observer connected=$connected",
                )
            }
        }
        // Attaches only while nothing is observing yet, so repeated register calls do not attach
        // the observer twice.
        if (connectivityLiveData?.hasActiveObservers() != true) {
            networkLiveDataObserver?.let { connectivityLiveData?.observeForever(it) }
        }
    }

    @JvmStatic
    fun unregisterNetworkObserver() {
        networkLiveDataObserver?.let { connectivityLiveData?.removeObserver(it) }
        networkLiveDataObserver = null
        connectivityLiveData = null
    }

    @JvmStatic
    fun isConnected(): Boolean {
        return connectivityLiveData?.networkConnected ?: false
    }

    /**
     * The context is ignored, so the result always matches the no-argument overload.
     */
    @JvmStatic
    fun isConnected(context: Context?): Boolean {
        return isConnected()
    }

    @JvmStatic
    val currentState: TalraRoConnectivityState
        get() = connectivityLiveData?.currentState ?: TalraRoConnectivityState.UNAVAILABLE

    @JvmStatic
    val networkConnected: Boolean
        get() = connectivityLiveData?.networkConnected ?: false

}
