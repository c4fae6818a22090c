/*
 * Keeps the Nefta session state in memory and stores it as a small JSON object in the app's
 * no-backup files directory. create reads the file on an IO context before building the
 * repository. loadNeftaState returns NeftaState.EMPTY when the file is missing or cannot be read.
 * save updates the in-memory state at once, then queues a write on the repository scope, and a
 * queued write is dropped if a newer state was saved before it ran.
 */
package io.cloudx.sdk.internal.nefta

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * save and loadNeftaState share these keys, so renaming one makes files written earlier load that
 * field with its default value.
 */
private const val KEY_NUID = "nuid"
private const val KEY_SESSION_ID = "session_id"
private const val KEY_LAST_ACTIVE_TIMESTAMP = "last_active_timestamp"
private const val KEY_SESSION_START_TIME = "session_start_time"
private const val KEY_AD_OPPORTUNITY_ID = "ad_opportunity_id"

/**
 * Async state repository for Nefta data.
 *
 * Writes are fire-and-forget and serialized on a single-threaded repository scope to avoid
 * concurrent writes.
 */
internal class CXNeftaStateRepository(
    initialState: NeftaState,
    private val file: File,
    private val scope: CoroutineScope = ThreadUtils.createScope(
        "CXNeftaStateRepository",
        ThreadUtils.IODispatcher.limitedParallelism(1),
    ),
) {
    private val logger = CXLogger.forComponent("CXNeftaStateRepository")

    /**
     * Volatile so that any thread sees the newest assignment, including the queued write that
     * checks it.
     */
    @Volatile
    var state: NeftaState = initialState
        private set

    /**
     * Cancels writes that are queued or running, but leaves the scope usable, so later save calls
     * still launch.
     */
    fun cancel() = scope.coroutineContext.cancelChildren()

    fun save(state: NeftaState) {
        this.state = state

        scope.launch {
            // Compares by data-class equality: after save(a) then save(b), the job for a sees b
            // and skips, so only b is written.
            if (this@CXNeftaStateRepository.state != state) {
                // The state has changed since the save was enqueued, so skip writing this stale snapshot.
                return@launch
            }

            try {
                val json = JSONObject().apply {
                    put(KEY_NUID, state.nuid)
                    put(KEY_SESSION_ID, state.sessionId)
                    put(KEY_LAST_ACTIVE_TIMESTAMP, state.lastActiveTimestamp)
                    put(KEY_SESSION_START_TIME, state.sessionStartTime)
                    put(KEY_AD_OPPORTUNITY_ID, state.adOpportunityId)
                }
                file.writeText(json.toString())
            } catch (e: Exception) {
                logger.w("Failed to save nefta state", e)
            }
        }
    }

    companion object {
        suspend fun create(context: Context): CXNeftaStateRepository {
            val file = File(context.noBackupFilesDir, "cloudx_nefta_state")
            val state = withIOContext { loadNeftaState(file) }
            return CXNeftaStateRepository(state, file)
        }
    }
}

internal fun loadNeftaState(file: File): NeftaState {
    val logger = CXLogger.forComponent("CXNeftaStateRepository")
    return try {
        if (!file.exists()) return NeftaState.EMPTY
        val json = JSONObject(file.readText())
        // Missing keys fall back to the same zero and empty values as EMPTY, while a malformed
        // file throws and is caught below.
        NeftaState(
            nuid = json.optString(KEY_NUID, ""),
            sessionId = json.optInt(KEY_SESSION_ID, 0),
            lastActiveTimestamp = json.optLong(KEY_LAST_ACTIVE_TIMESTAMP, 0),
            sessionStartTime = json.optLong(KEY_SESSION_START_TIME, 0),
            adOpportunityId = json.optInt(KEY_AD_OPPORTUNITY_ID, 0),
        )
    } catch (e: Exception) {
        logger.w("Failed to load nefta state", e)
        NeftaState.EMPTY
    }
}
