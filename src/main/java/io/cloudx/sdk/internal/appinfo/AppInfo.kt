package io.cloudx.sdk.internal.appinfo

/**
 * The host app's identity: package name, version name and version code (as text; empty when
 * unknown).
 */
internal data class AppInfo(
    val packageName: String,
    val appVersion: String,
    val versionCode: String,
)
