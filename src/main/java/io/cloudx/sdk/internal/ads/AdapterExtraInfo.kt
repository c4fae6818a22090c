package io.cloudx.sdk.internal.ads

import android.os.Bundle

/**
 * Returns a copy of [extraInfo], or null when there is none.
 */
internal fun copyExtraInfo(extraInfo: Bundle?): Bundle? = extraInfo?.let { Bundle(it) }

/**
 * Merges [eventExtraInfo] over [loadExtraInfo]; event-level keys replace existing ones.
 */
internal fun mergeEventExtraInfo(loadExtraInfo: Bundle?, eventExtraInfo: Bundle?): Bundle? {
    // With one side null the other bundle is returned as is, not copied, so callers may share it.
    if (loadExtraInfo == null) return eventExtraInfo
    if (eventExtraInfo == null) return loadExtraInfo
    // Merging into a copy leaves loadExtraInfo unchanged; putAll lets event keys win.
    return Bundle(loadExtraInfo).apply { putAll(eventExtraInfo) }
}
