package io.cloudx.sdk.internal.buildinfo

import android.os.Build

/**
 * Provides build information.
 */
internal interface BuildInfoProvider {

    /**
     * Build property values.
     */
    val sdkInt: Int

    /**
     * The manufacturer of the product/hardware.
     */
    val manufacturer: String

    /**
     * The end-user-visible name for the end product.
     */
    val model: String

    /**
     * The name of the hardware (from the kernel command line or /proc).
     */
    val hardware: String

    /**
     * The user-visible version string.
     */
    val versionRelease: String

    /**
     * Returns if the build is R or above.
     */
    fun isAtLeastR(): Boolean {
        // Compares the reported sdkInt, so a test implementation can fake the API level.
        return sdkInt >= Build.VERSION_CODES.R
    }

    /**
     * Returns if the build is Tiramisu or above.
     */
    fun isAtLeastTiramisu(): Boolean {
        // Same comparison as isAtLeastR against the Tiramisu constant; the result depends only on
        // sdkInt.
        return sdkInt >= Build.VERSION_CODES.TIRAMISU
    }

    /**
     * Returns if the build is Nougat or above.
     */
    fun isAtLeastNougat(): Boolean {
        // Same comparison against the Nougat constant; an sdkInt at or above N returns true.
        return sdkInt >= Build.VERSION_CODES.N
    }

    /**
     * CloudX Android SDK version.
     */
    val sdkVersion: String

    /**
     * CloudX Adapter API version. This is the version of the adapter API that the SDK supports.
     */
    val adapterApiVersion: Int

    /**
     * CloudX Mediator API version. This is the version of the mediator API that the SDK supports.
     */
    val mediatorApiVersion: Int

    /**
     * CloudX Android SDK version code.
     */
    val sdkVersionCode: Int
}
