/*
 * Bundles a loaded ad with a configured mediator attempt into one data class value.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.config.Config

internal data class OrchestratorAdCandidate<T : AdWrapper>(
    val attempt: Config.MediatorAttempt,
    val loadedAd: LoadedAd<T>,
)
