package io.cloudx.sdk

/**
 * Receives the result of [CloudX.arbiter]; called exactly once per run.
 */
fun interface CloudXArbiterListener {
    /**
     * Called on the main thread, as CloudX.arbiter delivers it.
     */
    fun onCompleted(result: CloudXArbiterResult)
}
