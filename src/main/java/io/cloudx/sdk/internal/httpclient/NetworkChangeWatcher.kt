package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import io.cloudx.sdk.internal.CXLogger

/**
 * Calls [onNetworkChanged] whenever the device's default network switches to a different network.
 * The network that is current when [start] is called is only recorded, not reported; losing a
 * network and getting it back counts as a change.
 */
internal class NetworkChangeWatcher(
    private val connectivityManager: ConnectivityManager?,
    private val onNetworkChanged: () -> Unit,
) {
    private val logger = CXLogger.forComponent("NetworkChangeWatcher")

    /**
     * Last default network seen; written from the connectivity callback thread.
     */
    @Volatile
    private var currentNetwork: Network? = null

    /**
     * Written only inside the synchronized start, so a repeated start never registers the callback
     * twice.
     */
    @Volatile
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val previous = currentNetwork
            currentNetwork = network
            // The callback sent right after registering repeats the network recorded by start, so
            // it reports nothing.
            if (previous != network) {
                logger.d("Default network changed")
                onNetworkChanged()
            }
        }

        override fun onLost(network: Network) {
            // Forgetting a lost network makes its return count as a change.
            if (network == currentNetwork) currentNetwork = null
        }
    }

    /**
     * Starts watching; does nothing when already started, below Android N or when there is no
     * connectivity service.
     */
    @Synchronized
    fun start() {
        if (registered) return
        // The default-network callback exists from Android N (API 24) on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        val cm = connectivityManager ?: return
        try {
            // Must come before registering, so the immediate onAvailable for the same network
            // reports no change.
            currentNetwork = cm.activeNetwork
            cm.registerDefaultNetworkCallback(callback)
            // Set only after registration succeeds, so start can be called again after a failure.
            registered = true
        } catch (e: Exception) {
            // A missing ACCESS_NETWORK_STATE permission or a callback limit leaves the watcher off.
            logger.w("Could not watch network changes", e)
        }
    }

    companion object {
        /**
         * The application context keeps the watcher from holding on to an Activity.
         */
        fun forContext(context: Context, onNetworkChanged: () -> Unit): NetworkChangeWatcher =
            NetworkChangeWatcher(
                connectivityManager = context.applicationContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager,
                onNetworkChanged = onNetworkChanged,
            )
    }
}
