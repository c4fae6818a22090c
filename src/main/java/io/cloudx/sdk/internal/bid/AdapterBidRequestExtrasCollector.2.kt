package io.cloudx.sdk.internal.bid

import android.os.Bundle

/**
 * Copies string pairs into a new Bundle; an empty map yields an empty Bundle.
 */
internal fun Map<String, String>.toBundle() = Bundle().apply {
    // Blank keys are dropped, so a later duplicate key overwrites.
    forEach { (key, value) -> if (key.isNotBlank()) putString(key, value) }
}
