/*
 * Common contract for revenue event sources: each one names its Platform, attaches to or detaches
 * from its SDK, and publishes events on a flow.
 */
package io.cloudx.sdk.internal.ilrd.provider

import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.flow.SharedFlow

internal interface IlrdProvider {

    val platform: Platform

    fun subscribe(): CXResult<Unit>
    fun unsubscribe(): CXResult<Unit>

    val events: SharedFlow<IlrdProviderEvent>

    enum class Platform {
        AppLovin,
        LevelPlay,
        PublisherReported,
    }
}
