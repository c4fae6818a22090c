/*
 * Holds publisher bid-request extras in a concurrent map. Blank keys are ignored, a null value
 * removes the key, and other values are coerced before storing; snapshot returns a copy.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.coercePubBidRequestExtra
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

internal class PubBidRequestExtras {

    private val logger: CloudXLogger = CXLogger.forComponent("PubBidRequestExtras")
    private val map = ConcurrentHashMap<String, Any>()

    operator fun set(key: String, value: Any?) {
        if (key.isBlank()) {
            logger.w("Ignoring local extra parameter with empty key")
            return
        }
        if (value == null) {
            map.remove(key)
            return
        }
        // A value that coerces to null is dropped, and any earlier value for that key is kept.
        val normalizedValue = coercePubBidRequestExtra(key, value, logger) ?: return
        map[key] = normalizedValue
    }

    fun snapshot(): Map<String, Any> {
        return HashMap(map)
    }
}
