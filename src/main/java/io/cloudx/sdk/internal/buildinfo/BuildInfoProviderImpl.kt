/*
 * Returns fixed SDK and API version constants, and reads device values from android.os.Build. Each
 * property is a getter, so it reads Build again on every access rather than storing a copy.
 */
package io.cloudx.sdk.internal.buildinfo

import android.os.Build

internal class BuildInfoProviderImpl : BuildInfoProvider {

    override val sdkVersion: String get() = "4.7.0"
    override val adapterApiVersion: Int get() = 1
    override val mediatorApiVersion: Int get() = 1
    override val sdkVersionCode: Int get() = 4007000

    override val sdkInt: Int get() = Build.VERSION.SDK_INT
    override val manufacturer: String get() = Build.MANUFACTURER
    override val model: String get() = Build.MODEL
    override val hardware: String get() = Build.HARDWARE
    override val versionRelease: String get() = Build.VERSION.RELEASE
}
