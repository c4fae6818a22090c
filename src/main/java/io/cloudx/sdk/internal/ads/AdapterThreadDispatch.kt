package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainImmediateContext

/**
 * Runs [block] according to the adapter's declared thread requirement.
 * [CloudXAdapterThreadRequirement.BACKGROUND] moves work to the IO context; [CloudXAdapterThreadRequirement.MAIN]
 * runs in the main immediate context; any other requirement runs inline on the caller's thread.
 */
internal suspend fun <T> dispatchAdapterOperation(
    requirement: CloudXAdapterThreadRequirement,
    block: suspend () -> T,
): T =
    when (requirement) {
        // Suspends until block finishes on the IO context, returning its result to the caller.
        CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext { block() }
        // Immediate main dispatch runs inline when already on the main thread, avoiding a re-post.
        CloudXAdapterThreadRequirement.MAIN -> withMainImmediateContext { block() }
        else -> block()
    }
