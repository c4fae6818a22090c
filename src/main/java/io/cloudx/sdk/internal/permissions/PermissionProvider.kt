/*
 * Abstraction for checking whether a named permission is granted.
 */
package io.cloudx.sdk.internal.permissions

interface PermissionProvider {
    fun isGranted(permission: String): Boolean
}
