package io.cloudx.sdk.internal.ads

import android.os.Bundle

/**
 * Returns a copy of this extra info bundle, or null when there is none.
 */
internal fun Bundle?.copyExtraInfo(): Bundle? = this?.let { Bundle(it) }

/**
 * Merges [eventExtraInfo] over this bundle; event-level keys replace existing ones.
 */
internal fun Bundle?.mergeEventExtraInfo(eventExtraInfo: Bundle?): Bundle? {
    // With one side null the other bundle is returned as is, not copied, so callers may share it.
    if (this == null) return eventExtraInfo
    if (eventExtraInfo == null) return this
    // Merging into a copy leaves the receiver unchanged; putAll lets event keys win.
    return Bundle(this).apply { putAll(eventExtraInfo) }
}
