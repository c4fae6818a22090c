// Plain stand-in for the Unity Ads SDK (not the real SDK), for building and running this project.
package com.unity3d.ads.metadata

import android.content.Context

/**
 * Key-values for the SDK (privacy consent, ...): set collects them, commit makes them the SDK's
 * current values.
 */
class MetaData(private val context: Context) {
    private val pending = LinkedHashMap<String, Any?>()

    fun set(key: String, value: Any?): Boolean {
        pending[key] = value
        return true
    }

    fun commit() {
        synchronized(committed) { committed.putAll(pending) }
    }

    internal companion object {
        /** The committed values, read by the stand-in's token. */
        val committed = LinkedHashMap<String, Any?>()

        fun snapshot(): Map<String, Any?> = synchronized(committed) { LinkedHashMap(committed) }
    }
}
