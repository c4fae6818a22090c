package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainImmediateContext
import io.cloudx.sdk.mediator.CloudXMediatorThreadRequirement

/**
 * Runs a mediator operation according to the given [CloudXMediatorThreadRequirement].
 *
 * - [CloudXMediatorThreadRequirement.MAIN]: runs [block] via [withMainImmediateContext].
 * - [CloudXMediatorThreadRequirement.BACKGROUND]: runs [block] hopped to [withIOContext].
 * - Any other requirement: no extra dispatcher — runs [block] on the caller's thread/stack.
 *
 * @param requirement Thread requirement of the mediator operation.
 * @param block Work to run.
 */
internal suspend fun <T> dispatchMediatorOperation(
    requirement: CloudXMediatorThreadRequirement,
    block: suspend () -> T,
): T = when (requirement) {
    // The immediate variant runs inline when already on the main thread and only posts otherwise,
    // so mediators that require the main thread see no extra hop.
    CloudXMediatorThreadRequirement.MAIN -> withMainImmediateContext { block() }
    // Moves blocking mediator work off the caller's thread; the caller resumes on its own
    // dispatcher once block returns.
    CloudXMediatorThreadRequirement.BACKGROUND -> withIOContext { block() }
    else -> block()
}
