package io.cloudx.sdk.internal.state

import io.cloudx.sdk.internal.util.randomUUID

/**
 * Issues session ids.
 */
internal object SessionIdProvider {

    /**
     * A new random session id for each call.
     */
    fun newSessionId(): String = randomUUID()
}
