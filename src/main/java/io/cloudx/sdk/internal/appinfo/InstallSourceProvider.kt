/*
 * Reports which package installed the host app, resolving it at most once per process in the usual
 * case and persisting a successful result across starts. getInstallerPackage checks in-memory
 * volatile fields first, then a DeviceIdStore entry, and only then queries PackageManager inside
 * withIOContext through resolveInstallerPackage. A failed query is logged and yields null for the
 * rest of the process. Callers share one instance through the companion's ContextSingleton.
 */
package io.cloudx.sdk.internal.appinfo

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException

internal class InstallSourceProvider(
    private val appContext: Context,
    private val buildInfo: BuildInfoProvider,
    private val store: DeviceIdStore = DeviceIdStore.instance(appContext),
) {
    private val logger = CXLogger.forComponent("InstallSourceProvider")

    @Volatile
    private var cachedInstallerPackage: String? = null

    @Volatile
    private var fetched = false

    suspend fun getInstallerPackage(): String? {
        if (fetched) return cachedInstallerPackage

        return withIOContext {
            // Testing for the key rather than its value lets any stored entry skip the
            // PackageManager query.
            if (store.contains(KEY_INSTALLER)) {
                return@withIOContext store.getString(KEY_INSTALLER).also {
                    cachedInstallerPackage = it
                    fetched = true
                }
            }

            val queryResult = try {
                Result.success(resolveInstallerPackage())
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                logger.w("Failed to resolve installer package", e)
                Result.failure(e)
            }

            cachedInstallerPackage = queryResult.getOrNull()
            // Set after the cached value, so a thread that sees true in the fast path also sees
            // that value, since both fields are volatile.
            fetched = true

            // Only a successful lookup is persisted; failures are retried on the next process start.
            if (queryResult.isSuccess) {
                store.putString(KEY_INSTALLER, queryResult.getOrNull())
            }
            queryResult.getOrNull()
        }
    }

    private fun resolveInstallerPackage(): String? {
        val packageManager = appContext.packageManager
        val packageName = appContext.packageName

        // Android R and later read InstallSourceInfo; older releases use the deprecated
        // getInstallerPackageName.
        val packageInstallerName = if (buildInfo.isAtLeastR()) {
            val sourceInfo = packageManager.getInstallSourceInfo(packageName)
            sourceInfo.installingPackageName
        } else {
            @Suppress("DEPRECATION")
            packageManager.getInstallerPackageName(packageName)
        }

        // A blank name is reported the same as no installer.
        return packageInstallerName?.takeIf { it.isNotBlank() }
    }

    companion object {
        private val singleton = ContextSingleton {
            InstallSourceProvider(
                appContext = it,
                buildInfo = BuildInfoProvider(),
            )
        }

        fun instance(context: Context): InstallSourceProvider = singleton.get(context)

        /**
         * Key under which DeviceIdStore keeps the resolved installer package.
         */
        private const val KEY_INSTALLER = "installer_package"
    }
}
