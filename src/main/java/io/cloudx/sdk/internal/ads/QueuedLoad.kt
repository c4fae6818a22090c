package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Awaits SDK initialization, then resolves the queued manager (or surfaces the ad unit error)
 * through the given callbacks.
 * Short-circuits silently when [isDestroyed] returns true after init completes.
 */
internal suspend fun <M> resolveQueuedLoad(
    initState: StateFlow<InitializationState>,
    initJob: Job,
    managerProvider: () -> M?,
    adUnitErrorProvider: () -> CloudXError?,
    isDestroyed: () -> Boolean,
    onLoad: (manager: M) -> Unit,
    onLoadFailed: (error: CloudXError) -> Unit,
    onManagerUnavailable: () -> Unit,
    logger: CloudXLogger,
) {
    // Waits for the first state that is not Initializing; any terminal state other than
    // Initialized fails the load with NOT_INITIALIZED.
    val state = initState.first { it !is InitializationState.Initializing }
    if (state !is InitializationState.Initialized) {
        val error = CloudXErrorCode.NOT_INITIALIZED.toCloudXError()
        logger.e(error.formattedMessage)
        onLoadFailed(error)
        return
    }
    // The state alone is not enough: joining initJob makes sure the init work has finished before
    // the destroy, error and manager checks run.
    initJob.join()
    if (isDestroyed()) return
    // An ad unit error takes precedence over manager lookup, so onLoad never runs when one is
    // present.
    adUnitErrorProvider()?.let { onLoadFailed(it); return }

    val manager = managerProvider()
    if (manager != null) onLoad(manager) else onManagerUnavailable()
}
