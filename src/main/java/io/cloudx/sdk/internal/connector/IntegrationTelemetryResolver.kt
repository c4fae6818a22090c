package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlin.jvm.functions.Function2

/**
 * Attaches optional integration telemetry bridges (e.g. `GamTelemetryBridge`) after the SDK is running.
 *
 * The SDK side is a generic event sink: it forwards (event name, json payload) pairs to the tracker.
 * Does nothing unless the integration artifact is present.
 */
internal object IntegrationTelemetryResolver {

    data class Candidate(val className: String, val source: String)

    val DEFAULT_CANDIDATES = listOf(
        Candidate("io.cloudx.integration.gam.internal.GamTelemetryBridge", "integration-gam-prebid"),
    )

    // Handshake token passed to the bridge's attach().
    private const val SECRET = "cx-integration-bridge-v1"

    private val logger = CXLogger.forComponent("IntegrationTelemetryResolver")

    fun resolveAndAttach(
        tracker: EventTelemetryTracker,
        candidates: List<Candidate> = DEFAULT_CANDIDATES,
    ) {
        candidates.forEach { candidate ->
            val instance = AdapterObjectLoader.load<Any>(candidate.className, logger) ?: return@forEach
            // The bridge may emit as soon as attach() runs. Events arriving before enableAndReplay()
            // are buffered (bounded, in order) and replayed; afterwards they go straight to the tracker.
            val gate = DrainGate(candidate.source, tracker)
            val drain: (String, String) -> Unit = { event, payload -> gate.drain(event, payload) }
            // Reflective call: there is no compile-time dependency on the integration artifact.
            // A non-Boolean or missing result counts as a decline.
            val attached = try {
                // Looks up a public attach(String, Function2); a Kotlin two-argument lambda
                // implements Function2, so it matches.
                instance.javaClass.getMethod("attach", String::class.java, Function2::class.java)
                    .invoke(instance, SECRET, drain) as? Boolean ?: false
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than treated as a decline, so the caller's
                // cancellation is not swallowed.
                throw e
            } catch (t: Throwable) {
                // A failing bridge must not abort the remaining candidates.
                logger.e("Bridge attach failed for ${candidate.className}", t)
                false
            }
            if (attached) {
                gate.enableAndReplay()
                logger.i("Attached integration telemetry bridge: ${candidate.className}")
            } else {
                // Declined or failed bridges have their buffered events dropped and any later
                // emissions ignored.
                gate.discard()
                logger.d("Integration telemetry bridge declined attach: ${candidate.className}")
            }
        }
    }

    // Buffers events until the bridge has attached, then replays them in order and switches to
    // direct pass-through. Once `enabled` is true it never goes back, so the fast path skips the lock.
    private class DrainGate(
        private val source: String,
        tracker: EventTelemetryTracker,
    ) {
        private val trackerRef: WeakReference<EventTelemetryTracker> = WeakReference(tracker)
        private val lock = Any()
        private var pending: ArrayDeque<Pair<String, String>>? = ArrayDeque()
        private var warnedOnOverflow = false
        private var warnedOnCollectedTracker = false

        /**
         * Volatile so a drain() on another thread sees the switch without taking the lock.
         */
        @Volatile private var enabled = false

        private fun emit(event: String, payloadJson: String) {
            val tracker = trackerRef.get()
            if (tracker != null) {
                tracker.trackIntegrationEvent(source, event, payloadJson)
                return
            }
            // The weak reference keeps the gate from holding the tracker alive; warn once per gate
            // when the tracker is gone.
            val shouldWarn = synchronized(lock) {
                // Check-and-set under the lock so concurrent emits log the warning only once.
                if (warnedOnCollectedTracker) false else { warnedOnCollectedTracker = true; true }
            }
            if (shouldWarn) {
                logger.w(
                    "Dropping integration telemetry from $source: the drain outlived the tracker " +
                        "it was attached to (SDK re-initialized or deinitialized)",
                )
            }
        }

        fun drain(event: String, payloadJson: String) {
            if (enabled) {
                emit(event, payloadJson)
                return
            }

            val shouldEmit = synchronized(lock) {
                val pendingRef = pending
                // With pending null, a true enabled means pass through; false means the gate was
                // discarded and the event is dropped.
                if (pendingRef == null) {
                    // Either replay already finished (enabled) or the gate was discarded.
                    enabled
                } else {
                    // Buffer holds at most 64 events; the 65th and later are dropped, not queued,
                    // and only the first overflow is logged.
                    if (pendingRef.size >= MAX_BUFFERED) {
                        if (!warnedOnOverflow) {
                            warnedOnOverflow = true
                            logger.w(
                                "Buffer full at $MAX_BUFFERED pre-attach events from $source; dropping " +
                                    "further events until the backlog replay completes",
                            )
                        }
                    } else {
                        pendingRef.addLast(event to payloadJson)
                    }
                    false
                }
            }
            // Emits outside the lock so a slow tracker call never blocks other threads buffering
            // or replaying.
            if (shouldEmit) emit(event, payloadJson)
        }

        fun enableAndReplay() {
            while (true) {
                // Takes one event per lock acquisition so concurrent drain() calls still append
                // behind the backlog and keep order.
                val (event, payloadJson) = synchronized(lock) {
                    val pendingRef = pending
                    when {
                        // Already discarded or already replayed: calling again does nothing.
                        pendingRef == null -> return
                        // Enabled is set only once the queue is empty under the lock, so no event
                        // can slip past buffered ones.
                        pendingRef.isEmpty() -> {
                            pending = null
                            enabled = true
                            return
                        }
                        else -> pendingRef.removeFirst()
                    }
                }
                emit(event, payloadJson)
            }
        }

        fun discard() {
            // After discard every later event is dropped, since enabled stays false.
            synchronized(lock) { pending = null }
        }

        private companion object {
            const val MAX_BUFFERED = 64
        }
    }
}
