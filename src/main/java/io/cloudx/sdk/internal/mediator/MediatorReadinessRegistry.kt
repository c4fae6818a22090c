/*
 * Records per mediator name whether it became ready or failed; the first mark wins and later marks
 * are ignored.
 */
package io.cloudx.sdk.internal.mediator

import java.util.concurrent.ConcurrentHashMap

class MediatorReadinessRegistry {

    private enum class Readiness { Ready, Failed }

    private val states = ConcurrentHashMap<String, Readiness>()

    fun markReady(mediatorName: String) {
        states.putIfAbsent(mediatorName, Readiness.Ready)
    }

    fun markFailed(mediatorName: String) {
        states.putIfAbsent(mediatorName, Readiness.Failed)
    }

    /**
     * A name that was never marked reads false.
     */
    fun isReady(mediatorName: String): Boolean =
        states[mediatorName] == Readiness.Ready
}
