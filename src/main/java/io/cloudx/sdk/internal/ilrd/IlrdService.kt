/*
 * Merges the event streams of several ILRD providers into one shared flow and manages each
 * provider's subscription. For each provider, subscribe first launches a collector on the scope
 * that re-emits into events, then asks the provider to subscribe, and cancels that collector if
 * the provider refuses. The call reports failure only when no provider subscribed. unsubscribe
 * asks each provider to stop and only logs failures.
 */
package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Orchestrates ILRD providers.
 */
internal class IlrdService(
    private val providers: Map<IlrdProvider.Platform, IlrdProvider>,
    private val scope: CoroutineScope = ThreadUtils.createIOScope(NAME),
) {

    private val logger = CXLogger.forComponent(NAME)

    /**
     * No replay and no buffer: events emitted while nothing collects events are dropped, and while
     * collectors exist each emit suspends until all of them receive it.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>()
    val events: SharedFlow<IlrdProviderEvent> = _events.asSharedFlow()

    companion object {
        private const val NAME = "IlrdService"
    }

    /**
     * Starts forwarding each provider's events before subscribing it; a provider that fails to
     * subscribe is logged and its forwarding cancelled. Succeeds if at least one provider subscribed.
     */
    fun subscribe(): CXResult<Unit> {
        var anySubscribed = false
        for (provider in providers.values) {
            // UNDISPATCHED runs the collector on the current thread up to its first suspension, so
            // it is already collecting provider.events before provider.subscribe() can start
            // emitting.
            val collectionJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                provider.events.collect { _events.emit(it) }
            }
            when (val result = provider.subscribe()) {
                is CXResult.Success -> anySubscribed = true
                is CXResult.Failure -> {
                    collectionJob.cancel()
                    logger.w("ILRD provider ${provider.platform} failed to subscribe: ${result.error.formattedMessage}")
                }
            }
        }
        // Two providers, one failing and one succeeding, give Success; an empty providers map
        // gives the failure.
        return if (anySubscribed) {
            Unit.toSuccess()
        } else {
            CloudXErrorCode.INTERNAL_ERROR.toFailure("All ILRD providers failed to subscribe")
        }
    }

    fun unsubscribe() {
        for (provider in providers.values) {
            val result = provider.unsubscribe()
            if (result is CXResult.Failure) {
                logger.w("ILRD provider ${provider.platform} failed to unsubscribe: ${result.error.formattedMessage}")
            }
        }
    }
}
