/*
 * Exposes the latest error as a StateFlow; the value is null when no error is held.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import kotlinx.coroutines.flow.StateFlow

internal interface LastErrorEvent {
    val lastErrorEvent: StateFlow<CloudXError?>
}
