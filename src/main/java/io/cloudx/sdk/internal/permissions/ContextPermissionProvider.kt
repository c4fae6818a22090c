/*
 * Answers Android permission checks by asking the application context whether the named permission
 * is currently granted.
 */
package io.cloudx.sdk.internal.permissions

import android.content.Context
import android.content.pm.PackageManager

class ContextPermissionProvider(context: Context) : PermissionProvider {
    /**
     * Uses the passed context itself when it reports no application context.
     */
    private val applicationContext: Context = context.applicationContext ?: context
    override fun isGranted(permission: String): Boolean {
        return applicationContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }
}
