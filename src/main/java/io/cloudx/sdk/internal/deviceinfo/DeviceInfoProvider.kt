package io.cloudx.sdk.internal.deviceinfo

import android.content.Context
import io.cloudx.sdk.R
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.withIOContext
import java.util.Locale

/**
 * Thread-safe, lazy provider for static device information.
 *
 * Collects device information once and caches it for the lifetime of the process.
 * All information is collected lazily on first access and then cached.
 *
 * **Collected Information:**
 * - Device details (manufacturer, model, hardware version)
 * - Platform information (OS, OS version, API level)
 * - Locale settings (language)
 * - Screen metrics (density, tablet detection)
 * - Mobile carrier information (persisted via [MobileCarrierProvider])
 *
 * **Mobile Carrier Information:**
 * - Persisted carrier information is used when available
 * - Otherwise it is resolved and persisted via [MobileCarrierProvider]
 *
 * **Thread Safety:**
 * - This class uses Kotlin's `lazy` delegate which is thread-safe
 * - Multiple threads can safely access the `deviceInfo` property
 * - Data collection occurs exactly once per process
 *
 * **Permissions:**
 * - No permissions required for most fields
 * - Mobile carrier may be empty if it cannot be resolved
 *
 * **Usage Example:**
 * ```kotlin
 * val deviceInfo = DeviceInfoProvider.instance(context).deviceInfo
 * println("Model: ${deviceInfo.model}")
 * println("Carrier: ${deviceInfo.mobileCarrier}")
 * ```
 */
internal class DeviceInfoProvider(
    private val appContext: Context,
    private val buildInfo: BuildInfoProvider,
    private val carrierProvider: MobileCarrierProvider = MobileCarrierProvider.instance(appContext)
) {
    /**
     * This logger is declared but nothing here writes to it.
     */
    private val logger = CXLogger.forComponent("DeviceInfoProvider")

    /**
     * Static device information collected once per process.
     * This value is computed lazily on first access.
     */
    val deviceInfo: DeviceInfo by lazy {
        // Runs only on first access. A failure here, such as a missing resource, propagates to the
        // caller, and a later access tries again.
        computeDeviceInfo()
    }

    /**
     * [deviceInfo], read on the IO dispatcher since the first read resolves carrier data from
     * storage.
     */
    suspend fun getDeviceInfo(): DeviceInfo = withIOContext { deviceInfo }

    /**
     * Computes device information by reading from Build properties, system resources, and persisted carrier data.
     *
     * @return Static device information for the current device
     */
    private fun computeDeviceInfo(): DeviceInfo {
        // Get persisted carrier data or resolve if not available
        val carrierData = carrierProvider.persistedOrNull() ?: carrierProvider.resolveAndPersist()

        // Carrier fields come from persisted data, so they can differ from the live network. Every
        // other field reflects the state on first access of deviceInfo.
        return DeviceInfo(
            manufacturer = buildInfo.manufacturer, // Device manufacturer
            model = buildInfo.model, // Device model
            hwVersion = buildInfo.hardware, // Hardware version
            isTablet = appContext.resources.getBoolean(R.bool.isTablet), // Screen size check
            os = "android", // OS is always Android
            osVersion = buildInfo.versionRelease, // Android OS version
            apiLevel = buildInfo.sdkInt, // API level
            language = getLanguage(), // Device language setting
            mobileCarrier = carrierData.carrier, // Device carrier (persisted)
            mccmnc = carrierData.mccmnc, // MCC-MNC (persisted)
            screenDensity = getScreenDensity() // Screen density
        )
    }

    /**
     * Gets the device's currently configured language.
     *
     * @return Language tag (e.g., "en-US", "fr-FR")
     */
    private fun getLanguage(): String {
        // This uses the JVM default locale at first access. A locale change afterwards is not
        // picked up because the result is cached.
        return Locale.getDefault().toLanguageTag()
    }

    /**
     * Gets the screen density from display metrics.
     *
     * Density represents pixels per dp (density-independent pixel) unit.
     * Common values:
     * - 0.75 (ldpi - 120 dpi)
     * - 1.0 (mdpi - 160 dpi, baseline)
     * - 1.5 (hdpi - 240 dpi)
     * - 2.0 (xhdpi - 320 dpi)
     * - 3.0 (xxhdpi - 480 dpi)
     * - 4.0 (xxxhdpi - 640 dpi)
     *
     * @return Screen density as a float
     */
    private fun getScreenDensity(): Float {
        // Density is pixels per dp. For example, a 320 dpi screen gives 2.0.
        return appContext.resources.displayMetrics.density
    }

    /**
     * The singleton builds its default MobileCarrierProvider from the same context, so both
     * providers share one carrier store.
     */
    companion object {
        // Process-wide singleton
        private val singleton = ContextSingleton { context: Context ->
            DeviceInfoProvider(
                appContext = context,
                buildInfo = BuildInfoProvider()
            )
        }

        /**
         * Returns the process-wide singleton instance of DeviceInfoProvider.
         */
        fun instance(context: Context): DeviceInfoProvider = singleton.get(context)
    }
}
