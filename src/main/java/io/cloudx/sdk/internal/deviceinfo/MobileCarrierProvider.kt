package io.cloudx.sdk.internal.deviceinfo

import android.content.Context
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MobileCarrierProvider(
    private val context: Context,
    private val store: DeviceIdStore = DeviceIdStore.instance(context),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("MobileCarrierProvider")
) {
    private val logger = CXLogger.forComponent("MobileCarrierProvider")

    @Volatile private var resolved: MobileCarrierData? = null
    private val lock = Any()

    /**
     * Returns persisted carrier data if previously saved; otherwise null.
     * Does not perform any platform calls.
     */
    fun persistedOrNull(): MobileCarrierData? {
        // Presence is decided by the carrier key alone. A missing mccmnc value under a present
        // carrier key yields an empty string, not null.
        return if (store.contains(KEY_MOBILE_CARRIER)) {
            val carrier = store.getString(KEY_MOBILE_CARRIER) ?: ""
            val mccmnc = store.getString(KEY_MCCMNC) ?: ""
            MobileCarrierData(carrier, mccmnc)
        } else null
    }

    /**
     * Resolves carrier data from TelephonyManager, persists it, and returns the result.
     * - Uses in-memory cache to avoid repeated calls within the same process.
     * - Persists under the DeviceIdStore keys.
     */
    fun resolveAndPersist(): MobileCarrierData {
        // Synchronize and resolve once
        synchronized(lock) {
            // A cached result skips the platform call and the store writes, so persistence happens
            // at most once per process for each instance.
            resolved?.let { return it }

            // A failed lookup is treated like having no telephony service, so both fields end up
            // empty.
            val tm = try {
                ContextCompat.getSystemService(context, TelephonyManager::class.java)
            } catch (e: Exception) {
                logger.w("Failed to get TelephonyManager", e)
                null
            }

            val carrier = tm?.networkOperatorName ?: ""
            // The SIM operator is the MCC followed by the MNC. For example, "310260" becomes
            // "310-260". Anything shorter than five characters becomes an empty string.
            val mccmnc = tm?.simOperator?.let {
                if (it.length >= 5) "${it.substring(0, 3)}-${it.substring(3)}" else ""
            } ?: ""

            // Persist
            store.putString(KEY_MOBILE_CARRIER, carrier)
            // Empty values are persisted too, so persistedOrNull returns them later and resolution
            // is not retried in later processes.
            store.putString(KEY_MCCMNC, mccmnc)

            val data = MobileCarrierData(carrier, mccmnc)
            // The cache is set only inside the lock. The volatile field makes the published value
            // visible to every thread that next takes the lock.
            resolved = data
            return data
        }
    }

    /**
     * Pre-warms by resolving carrier data off the calling thread and caching it.
     */
    fun warmUp() {
        // Launched on the provider's IO scope and never joined. Concurrent calls to
        // resolveAndPersist block on the lock until this finishes.
        scope.launch {
            resolveAndPersist()
        }
    }

    companion object {
        private const val KEY_MOBILE_CARRIER = "mobile_carrier"
        private const val KEY_MCCMNC = "mccmnc"

        // Process-wide singleton
        private val singleton = ContextSingleton { context: Context ->
            MobileCarrierProvider(
                context = context,
                store = DeviceIdStore.instance(context)
            )
        }

        /**
         * Returns the process-wide singleton instance of MobileCarrierProvider.
         */
        fun instance(context: Context): MobileCarrierProvider = singleton.get(context)
    }
}
