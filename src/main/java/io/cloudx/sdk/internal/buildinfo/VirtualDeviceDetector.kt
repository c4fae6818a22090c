package io.cloudx.sdk.internal.buildinfo

import android.os.Build

/**
 * Detects whether the app is running on an emulator or virtual device by inspecting
 * standard [Build] fields.
 */
internal object VirtualDeviceDetector {

    /**
     * Checks the given build field values against known emulator signatures.
     */
    internal fun isVirtualDevice(
        fingerprint: String,
        model: String,
        manufacturer: String,
        brand: String,
        device: String,
        product: String,
        hardware: String,
    ): Boolean {
        // Checks short-circuit in order; the first match returns true, and a device matching none
        // counts as physical. All comparisons ignore case.
        if (fingerprint.startsWith("generic", ignoreCase = true)) return true
        if (model.contains("google_sdk", ignoreCase = true) ||
            model.contains("Emulator", ignoreCase = true) ||
            model.contains("Android SDK built for", ignoreCase = true) ||
            model.contains("sdk_gphone", ignoreCase = true)
        ) return true
        if (manufacturer.contains("Genymotion", ignoreCase = true)) return true
        // Brand and device must both contain "generic"; either alone is not enough.
        if (brand.contains("generic", ignoreCase = true) &&
            device.contains("generic", ignoreCase = true)
        ) return true
        if (product.contains("google_sdk", ignoreCase = true) ||
            product.contains("sdk_gphone", ignoreCase = true)
        ) return true
        // goldfish and ranchu are the kernel hardware names reported by the stock Android
        // emulator.
        if (hardware.contains("goldfish", ignoreCase = true) ||
            hardware.contains("ranchu", ignoreCase = true)
        ) return true
        return false
    }

    /** Live check that reads the current [Build] fields. */
    fun isVirtualDevice(): Boolean = isVirtualDevice(
        fingerprint = Build.FINGERPRINT,
        model = Build.MODEL,
        manufacturer = Build.MANUFACTURER,
        brand = Build.BRAND,
        device = Build.DEVICE,
        product = Build.PRODUCT,
        hardware = Build.HARDWARE,
    )
}
