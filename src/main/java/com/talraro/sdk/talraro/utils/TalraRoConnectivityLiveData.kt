package com.talraro.sdk.talraro.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.lifecycle.LiveData
import com.talraro.sdk.talraro.logger.Category
import com.talraro.sdk.talraro.logger.Level
import com.talraro.sdk.talraro.logger.Logger

/**
 * Publishes whether the device has usable internet as a LiveData<Boolean>, keeping a finer
 * TalraRoConnectivityState beside it. No network or no INTERNET capability gives UNAVAILABLE,
 * INTERNET without VALIDATED gives LIMITED, and only VALIDATED counts as connected. The
 * constructor seeds the value synchronously. While observed, onActive refreshes it and registers a
 * ConnectivityManager callback whose events funnel through publishCurrentNetworkState or
 * publishState, and onInactive unregisters it. networkConnected and currentState hold the last
 * published result for direct reads.
 */
internal class TalraRoConnectivityLiveData(
    context: Context
) : LiveData<Boolean>() {

    /**
     * The application context avoids holding an activity for as long as this object lives.
     */
    private val appContext = context.applicationContext

    /**
     * The as? cast yields null rather than throwing, and every use is null-aware, so with no
     * manager the state stays UNAVAILABLE and registration does nothing; it is declared before
     * init because the defaults of currentConnectivityState read it there.
     */
    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Mirrors the last value given to setValue or postValue, so it can be read without observing.
     */
    var networkConnected: Boolean = false
        private set

    var currentState: TalraRoConnectivityState = TalraRoConnectivityState.UNAVAILABLE
        private set

    private var lastObservedNetwork: Network? = null

    /**
     * Set only when registration did not throw, so onInactive skips unregistering a callback that
     * was never registered.
     */
    private var callbackRegistered = false

    init {
        // Estado inicial consistente (incluye "limited"/captive)
        currentState = currentConnectivityState()
        networkConnected = currentState.isUsable
        // setValue rather than postValue so the first observer sees a value at once; setValue must
        // be called on the main thread, so this constructor must run there.
        setValue(networkConnected)

        Logger.log(
            level = Level.DEBUG,
            category = Category.General,
            message = "ConnectivityStatus init state=$currentState connected=$networkConnected ${activeNetworkSnapshot()}"
        )
    }

    /**
     * Declared after init, so it is initialized only once the init block has run; onActive is its
     * first user.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // Remembered for onLost's log line.
            lastObservedNetwork = network

            // No publicar directo. Ofrece una sola verdad: el "active network" real.
            Logger.log(
                level = Level.DEBUG,
                category = Category.General,
                message = "ConnectivityStatus callback=onAvailable " +
                    "network=$network ${activeNetworkSnapshot(network)}"
            )
            // The active network is re-read instead of trusting the argument, since an available
            // network need not be the one in use.
            publishCurrentNetworkState("onAvailable")
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            lastObservedNetwork = network

            Logger.log(
                level = Level.DEBUG,
                category = Category.General,
                message = "ConnectivityStatus callback=onCapabilitiesChanged " +
                    "network=$network ${networkCapabilitiesSummary(networkCapabilities)}"
            )
            // Las capabilities se emite desde el network exacto
            publishState(
                newState = currentConnectivityState(network, networkCapabilities),
                source = "onCapabilitiesChanged",
                network = network
            )
        }

        override fun onLost(network: Network) {
            super.onLost(network)

            // Verifica si dejo de haber red o si aun hay otra red activa
            val activeNetwork = connectivityManager?.activeNetwork
            // UNAVAILABLE is published at once if no active network remains, or the lost one was
            // active. Otherwise the active network is re-read. Example: lose cellular, even when it
            // was last observed, while Wi-Fi is active; the fallback re-reads Wi-Fi.
            val shouldPublishImmediateUnavailable =
                activeNetwork == null || activeNetwork == network

            Logger.log(
                level = Level.DEBUG,
                category = Category.General,
                message = "ConnectivityStatus callback=onLost " +
                    "network=$network active_network=$activeNetwork last_observed=$lastObservedNetwork"
            )

            if (shouldPublishImmediateUnavailable) {
                publishState(
                    newState = TalraRoConnectivityState.UNAVAILABLE,
                    source = "onLost",
                    network = activeNetwork
                )
            } else {
                publishCurrentNetworkState("onLost_fallback")
            }
            // Afterwards the last observed network becomes whatever is now active, possibly null.
            lastObservedNetwork = activeNetwork
        }
    }

    /**
     * Publishes on every call, even when the state is unchanged; the network argument only feeds
     * the log line.
     */
    private fun publishState(newState: TalraRoConnectivityState, source: String, network: Network? = connectivityManager?.activeNetwork) {
        val previousState = currentState
        val previous = networkConnected
        currentState = newState
        networkConnected = newState.isUsable
        // postValue because network callbacks can arrive off the main thread; if several posts
        // land before the main thread runs, observers get only the latest.
        postValue(networkConnected)

        Logger.log(
            level = Level.DEBUG, category = Category.General,
            message = "ConnectivityStatus state_changed source=$source previous_state=$previousState current_state=$newState " +
                "previous=$previous current=$networkConnected ${activeNetworkSnapshot(network)}"
        )
    }

    /** Publicador centralizado: siempre lee el "active network" real */
    private fun publishCurrentNetworkState(source: String) {
        val network = connectivityManager?.activeNetwork
        val newState = currentConnectivityState(network)
        publishState(newState, source, network)
    }

    override fun onActive() {
        super.onActive()

        Logger.log(
            level = Level.DEBUG,
            category = Category.General,
            message = "ConnectivityStatus onActive"
        )

        // Refreshes first so an observer that becomes active sees the present state even if it
        // changed while no callback was registered.
        publishCurrentNetworkState("onActive")

        try {
            // API 24 and up follow the system default network; older versions use a plain request,
            // so callbacks may report any matching network.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager?.registerDefaultNetworkCallback(networkCallback)
                Logger.log(
                    level = Level.DEBUG,
                    category = Category.General,
                    message = "ConnectivityStatus register callback=default"
                )
            } else {
                val request = NetworkRequest.Builder().build()
                connectivityManager?.registerNetworkCallback(request, networkCallback)
                Logger.log(
                    level = Level.DEBUG,
                    category = Category.General,
                    message = "ConnectivityStatus register callback=network_request"
                )
            }
            // True even when connectivityManager is null and nothing was registered; the later
            // unregister is then a no-op.
            callbackRegistered = true
        } catch (e: Exception) {
            callbackRegistered = false
            Logger.log(
                level = Level.ERROR,
                category = Category.General,
                message = "ConnectivityStatus register_failed ${e.message}",
                throwable = e
            )
        }
    }

    override fun onInactive() {
        super.onInactive()
        Logger.log(
            level = Level.DEBUG,
            category = Category.General,
            message = "ConnectivityStatus onInactive"
        )

        if (!callbackRegistered) return

        try {
            connectivityManager?.unregisterNetworkCallback(networkCallback)
            Logger.log(
                level = Level.DEBUG,
                category = Category.General,
                message = "ConnectivityStatus unregister success"
            )
        } catch (e: IllegalArgumentException) {
            // Ya estaba desregistrado
            Logger.log(
                level = Level.WARN,
                category = Category.General,
                message = "ConnectivityStatus unregister skipped not registered"
            )
        } catch (e: Exception) {
            Logger.log(
                level = Level.ERROR,
                category = Category.General,
                message = "ConnectivityStatus unregister_failed ${e.message}",
                throwable = e
            )
        } finally {
            // Reset in finally so the next onActive registers again whatever the outcome.
            callbackRegistered = false
        }
    }

    private fun currentConnectivityState(
        network: Network? = connectivityManager?.activeNetwork,
        capabilities: NetworkCapabilities? = network?.let { connectivityManager?.getNetworkCapabilities(it) }
    ): TalraRoConnectivityState {
        // Example: Wi-Fi behind a captive portal has INTERNET but not VALIDATED, so it gives
        // LIMITED, whose isUsable is false, and networkConnected becomes false.
        if (network == null || capabilities == null) return TalraRoConnectivityState.UNAVAILABLE

        val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (!hasInternet) return TalraRoConnectivityState.UNAVAILABLE

        val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        return if (validated) TalraRoConnectivityState.VALIDATED else TalraRoConnectivityState.LIMITED
    }

    private fun activeNetworkSnapshot(
        network: Network? = connectivityManager?.activeNetwork
    ): String {
        // A missing manager and a missing network give the same none text; capabilities can also
        // be null for a network that has just gone.
        val manager = connectivityManager ?: return "active_network=none capabilities=none"
        val activeNetwork = network ?: return "active_network=none capabilities=none"
        val capabilities = manager.getNetworkCapabilities(activeNetwork)
            ?: return "active_network=$activeNetwork capabilities=none"
        return "active_network=$activeNetwork ${networkCapabilitiesSummary(capabilities)}"
    }

    private fun networkCapabilitiesSummary(capabilities: NetworkCapabilities): String {
        val transports = mutableListOf<String>()
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) transports.add("WIFI")
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) transports.add("CELLULAR")
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transports.add("ETHERNET")
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) transports.add("VPN")

        // Example: Wi-Fi with a VPN gives "transports=WIFI,VPN internet=true validated=true"; when
        // none of the four listed transports is present, NONE is printed.
        val transportSummary = transports.ifEmpty { listOf("NONE") }.joinToString(",")
        val internet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        return "transports=$transportSummary internet=$internet validated=$validated"
    }
}
