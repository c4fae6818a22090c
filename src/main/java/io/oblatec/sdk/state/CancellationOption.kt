package io.oblatec.sdk.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Represents different cancellation options.
 */
internal enum class CancellationOption {
    /** Cancels the running process using the specified manager. */
    Cancel {
        // Only this constant overrides execute; DoNotCancel keeps the empty base body.
        override fun execute(manager: CoroutineScope?, message: String?) {
            // A null manager makes this a no-op; with no message given, the cancellation reason
            // falls back to the constant's name, "Cancel".
            manager?.cancel(message ?: this.name)
        }
    },

    /** Does not cancel any running process. */
    DoNotCancel;

    /**
     * Executes the cancellation option.
     *
     * @param manager The `CoroutineScope` to use for cancellation.
     * @param message A message describing the cancellation reason.
     */
    open fun execute(
        manager: CoroutineScope? = null,
        message: String? = null,
    ) {
    }
}
