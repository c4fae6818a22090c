package io.cloudx.sdk.internal.ads.fullscreen

import kotlinx.coroutines.Job

/**
 * True if the job exists and is still active.
 */
private fun Job?.isRunning(): Boolean {
    // A null job counts as not running, so callers need no separate null check.
    return this?.isActive == true
}
