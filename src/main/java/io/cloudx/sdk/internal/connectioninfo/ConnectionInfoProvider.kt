/*
 * Reports the device's current network type by reading the active network's capabilities from
 * ConnectivityManager and, for cellular networks, the telephony network type when the phone-state
 * permission is granted. The companion builds instances from a Context, resolving the system
 * services and the telephony feature flag once up front. getConnectionInfo is the entry point: it
 * wraps getModernConnectionInfo, which returns null unless there is an active network with
 * internet capability and otherwise picks a transport, handing cellular networks to
 * getMobileConnectionType. Failures become null or MobileUnknown instead of propagating, and the
 * only mutable state is a per-instance flag that limits one log message to a single occurrence.
 */
package io.cloudx.sdk.internal.connectioninfo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.permissions.ContextPermissionProvider
import io.cloudx.sdk.internal.permissions.PermissionProvider
import io.cloudx.sdk.internal.util.ContextSingleton

import java.util.concurrent.atomic.AtomicBoolean

internal class ConnectionInfoProvider(
    private val connectivityManager: ConnectivityManager,
    private val telephonyManager: TelephonyManager?,
    private val hasTelephony: Boolean,
    private val buildInfo: BuildInfoProvider,
    private val permissionProvider: PermissionProvider,
    private val logger: CloudXLogger = CXLogger.forComponent("ConnectionInfoProvider")
) {
    /**
     * Atomic so that concurrent calls still flip the flag exactly once per instance.
     */
    private val telephonySecurityExceptionLogged = AtomicBoolean(false)
    companion object {
        private val logger = CXLogger.forComponent("ConnectionInfoProvider")

        // The factory always passes a fresh BuildInfoProvider, so instances obtained through
        // instance() use the default build checks.
        private val singleton = ContextSingleton { context ->
            create(context = context, buildInfo = BuildInfoProvider())
        }

        fun instance(context: Context): ConnectionInfoProvider {
            return singleton.get(context)
        }

        // Only buildInfo can be swapped here; the permission provider is always a
        // ContextPermissionProvider over the same context.
        fun create(
            context: Context,
            buildInfo: BuildInfoProvider = BuildInfoProvider()
        ): ConnectionInfoProvider {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Recorded separately from telephonyManager, so getMobileConnectionType can treat
            // either a missing feature or a failed lookup as MobileUnknown.
            val hasTelephony = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
            // A failed telephony service lookup is logged and leaves telephonyManager null,
            // which getMobileConnectionType already handles.
            val telephonyManager = if (hasTelephony) {
                try {
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                } catch (e: Exception) {
                    logger.w("Telephony feature present but service unavailable", e)
                    null
                }
            } else {
                null
            }

            return ConnectionInfoProvider(
                connectivityManager = connectivityManager,
                telephonyManager = telephonyManager,
                hasTelephony = hasTelephony,
                buildInfo = buildInfo,
                permissionProvider = ContextPermissionProvider(context)
            )
        }
    }

    /**
     * A missing network-state permission and any other failure both end as null after logging, so
     * callers handle a single null case.
     */
    fun getConnectionInfo(): ConnectionInfo? {
        return try {
            getModernConnectionInfo()
        } catch (e: SecurityException) {
            logger.e("Missing permission to access network state", e)
            null
        } catch (e: Exception) {
            logger.e("Error getting connection info: ${e.javaClass.simpleName}", e)
            null
        }
    }

    /**
     * Returns null at three gates: no active network, no capabilities, or no internet capability.
     * For example, a connected Wi-Fi network without internet capability yields null, not WIFI.
     */
    private fun getModernConnectionInfo(): ConnectionInfo? {
        // getActiveNetwork() returns null when no network is available
        val activeNetwork = connectivityManager.activeNetwork
        if (activeNetwork == null) {
            logger.d("No active network")
            return null
        }

        // getNetworkCapabilities() can also return null
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        if (capabilities == null) {
            logger.d("No network capabilities for active network")
            return null
        }

        // Verify the active network actually has internet connectivity
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            logger.d("Network lacks internet capability")
            return null
        }

        // An unvalidated network (e.g. captive portal or initial connection) is only logged
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            logger.d("Network not yet validated (may be captive portal or initial connection)")
            // Continue anyway - the connection type is still reported
        }

        // Order decides mixed transports: a network reporting both Wi-Fi and cellular is reported
        // as WIFI, and Ethernet wins over cellular.
        val connectionType = when {
            // when multiple transports are available, pick the first matching
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                ConnectionType.WIFI
            }

            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                ConnectionType.Ethernet
            }

            // distinguish 2g/3g/4g/5g
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                // Only cellular networks reach the telephony lookup and its permission check.
                getMobileConnectionType()
            }
            // capabilities exist but transport is unknown
            else -> {
                ConnectionType.Unknown
            }
        }

        return ConnectionInfo(type = connectionType)
    }

    /**
     * Falls back to MobileUnknown when telephony is absent, the permission is not granted, or the
     * lookup throws; otherwise it maps the raw telephony type through
     * ConnectionType.fromNetworkType.
     */
    private fun getMobileConnectionType(): ConnectionType {
        if (!hasTelephony || telephonyManager == null) return ConnectionType.MobileUnknown
        // Android 13+ (Tiramisu) checks READ_BASIC_PHONE_STATE;
        // older versions check READ_PHONE_STATE.
        val requiredPermission = if (buildInfo.isAtLeastTiramisu()) {
            Manifest.permission.READ_BASIC_PHONE_STATE
        } else {
            Manifest.permission.READ_PHONE_STATE
        }
        // Checked before touching TelephonyManager, so a missing permission returns early without
        // relying on an exception.
        if (!permissionProvider.isGranted(requiredPermission)) return ConnectionType.MobileUnknown
        return try {
            // Android 7.0+ (Nougat): use the data network type
            // Older versions: use the network type
            val networkType = if (buildInfo.isAtLeastNougat()) {
                // telephonyManager is smart-cast to non-null here because of the early return at
                // the top of this method.
                telephonyManager.dataNetworkType
            } else {
                telephonyManager.networkType
            }
            ConnectionType.fromNetworkType(networkType)
        } catch (e: SecurityException) {
            // Permission was granted but telephony still throws.
            // Fall back, and log it only once.
            if (telephonySecurityExceptionLogged.compareAndSet(false, true)) {
                logger.d("Telephony network type unavailable despite granted permission")
            }
            ConnectionType.MobileUnknown
        } catch (e: Exception) {
            // Unlike the SecurityException case, other failures are logged at error level on every
            // call.
            logger.e("Error getting mobile network type", e)
            ConnectionType.MobileUnknown
        }
    }
}
