package io.cloudx.sdk.internal.appinfo

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Provides the host app's [AppInfo]. The version is read from the package manager once per
 * process; the package name is resolved on every call, so a debug override set after the
 * warm-up still applies.
 */
internal class AppInfoProvider(
    private val appContext: Context,
) {
    private val logger = CXLogger.forComponent("AppInfoProvider")

    /**
     * Version name and code, read once; a failed read gives empty strings.
     */
    private val version: Pair<String, String> by lazy(::readVersion)

    fun getAppInfo(): AppInfo {
        val (versionName, versionCode) = version
        return AppInfo(
            packageName = effectivePackageName(),
            appVersion = versionName,
            versionCode = versionCode,
        )
    }

    /**
     * The package name the SDK reports: [CXDebugConfig.packageNameOverride] when set, otherwise
     * the app's own.
     */
    @Suppress("DEPRECATION")
    fun effectivePackageName(): String =
        CXDebugConfig.packageNameOverride ?: appContext.packageName

    /**
     * Reads the version ahead of the first request.
     */
    fun warmUp() {
        // Touching the lazy property triggers the read. The default lazy is synchronized, so a
        // warm-up racing a first request still reads the package info only once.
        version
    }

    private fun readVersion(): Pair<String, String> = try {
        // Uses the real package name, not effectivePackageName(), so the version stays the
        // installed app's even while an override is set.
        val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        (info.versionName ?: "") to PackageInfoCompat.getLongVersionCode(info).toString()
    } catch (e: Exception) {
        logger.w("Failed to read the app version", e)
        "" to ""
    }

    companion object {
        private val singleton = ContextSingleton { AppInfoProvider(it) }

        fun instance(context: Context): AppInfoProvider = singleton.get(context)
    }
}
