package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXLogger

/**
 * Returns [isDestroyed]; when true, also logs that [method] was called after destroy, so the
 * caller can simply return.
 */
internal fun guardDestroyed(isDestroyed: Boolean, logger: CloudXLogger, method: String): Boolean {
    // Only a warning is logged; a call after destroy never throws here.
    if (isDestroyed) logger.w("$method() called after destroy(); ignoring")
    return isDestroyed
}
