/*
 * Keeps a persisted session record and a per-session ad-opportunity counter current, driven by app
 * lifecycle events. ON_START events start or resume a session, and ON_STOP events stamp the
 * last-active time. Every read-modify-save of the state happens under one mutex. The network init
 * call runs outside the lock, so other callers are not blocked while it waits. Collection begins
 * at construction, and cancel stops both the collector and the repository.
 */
package io.cloudx.sdk.internal.nefta

import androidx.lifecycle.Lifecycle

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.utcNowEpochMillis

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CXNeftaService(
    private val stateRepo: CXNeftaStateRepository,
    private val requestProvider: CXNeftaRequestProvider,
    private val api: CXNeftaApi,
    scope: CoroutineScope = ThreadUtils.createIOScope("CXNeftaService"),
    appLifecycleEvents: Flow<Lifecycle.Event> = processLifecycleEvents(),
    private val clock: () -> Long = ::utcNowEpochMillis,
) {

    private val logger: CloudXLogger = CXLogger.forComponent("CXNeftaService")

    val state: NeftaState get() = stateRepo.state

    private val stateMutex = Mutex()

    /**
     * Events are handled one at a time, so a slow init during ON_START delays handling of the next
     * event.
     */
    private val job: Job = scope.launch {
        appLifecycleEvents.collect { event ->
            when (event) {
                Lifecycle.Event.ON_START -> startOrResumeSession()
                Lifecycle.Event.ON_STOP -> recordLastActive()
                else -> Unit
            }
        }
    }

    fun cancel() {
        job.cancel()
        stateRepo.cancel()
    }

    /**
     * The lock gives each concurrent caller a distinct id; for example, 4 becomes 5, which is both
     * saved and returned.
     */
    suspend fun incrementAndSnapshotState(): NeftaState = stateMutex.withLock {
        val newState = state.copy(adOpportunityId = state.adOpportunityId + 1)
        stateRepo.save(newState)
        newState
    }

    internal suspend fun recordLastActive() {
        stateMutex.withLock {
            stateRepo.save(state.copy(lastActiveTimestamp = clock()))
        }
    }

    internal suspend fun startOrResumeSession() {
        val now = clock()

        // For example, last active at 1,000,000 and now at 2,000,000 gives 1,000,000 ms inactive,
        // which is under 1,800,000, so the session resumes; a stored timestamp of 0 always starts
        // a new session.
        val current = stateMutex.withLock {
            val state = state
            val inactiveDuration = now - state.lastActiveTimestamp
            val isFirstEver = state.lastActiveTimestamp == 0L
            val isExpired = inactiveDuration >= SESSION_TIMEOUT_MS

            // Returning within the timeout keeps the current session alive.
            if (!isFirstEver && !isExpired) {
                logger.d("Session resumed (inactive ${inactiveDuration / 1000}s, within timeout)")
                stateRepo.save(state.copy(lastActiveTimestamp = now))
                // withLock is inline, so this return exits startOrResumeSession itself, releases
                // the lock and skips init.
                return
            }
            state
        }

        // The first session gets id 0, and later ones count up, so 3 becomes 4.
        val newSessionId = if (current.lastActiveTimestamp == 0L) 0 else current.sessionId + 1
        // If init fails, the previous nuid is kept.
        val nuid = initNeftaSession(current.nuid, newSessionId) ?: current.nuid

        // The state is re-read rather than reusing current, because it may have changed while the
        // init call ran without the lock.
        stateMutex.withLock {
            stateRepo.save(
                state.copy(
                    nuid = nuid,
                    sessionId = newSessionId,
                    sessionStartTime = now,
                    lastActiveTimestamp = now,
                    adOpportunityId = 0,
                )
            )
        }
        logger.d("New session started: sessionId=$newSessionId, nuid=$nuid")
    }

    /**
     * Returns the nuid from a successful response, or null after logging a failure.
     */
    private suspend fun initNeftaSession(nuid: String, sessionId: Int): String? {
        val headers = requestProvider.buildHeaders(nuid)
        val request = requestProvider.buildInitRequest(nuid, sessionId)
        val result = api.init(request, headers)
        if (result is CXResult.Failure) {
            logger.w("Nefta init failed: ${result.error.formattedMessage}")
        }
        val response = result.successOrNull()
        return response?.nuid
    }
}
