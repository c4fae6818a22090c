/*
 * Holds one validated mediator reference from a load-group attempt or post-bid entry.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle

internal data class ParsedMediatorEntry(
    val mediatorName: String,
    val mediatorDisplayName: String,
    val mediatorExtras: Bundle,
    val timeoutMs: Long?,
)
