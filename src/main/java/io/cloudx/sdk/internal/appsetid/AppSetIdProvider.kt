package io.cloudx.sdk.internal.appsetid

import android.content.Context
import com.google.android.gms.appset.AppSet
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Provides access to the Google Play App Set ID, obtained via [AppSet.getClient].
 *
 * The value is persisted to [DeviceIdStore] after it has been fetched. A persisted value is
 * returned directly, while a background refresh is started to pick up changes.
 */
internal class AppSetIdProvider(
    private val context: Context,
    private val store: DeviceIdStore = DeviceIdStore.instance(context),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("AppSetIdProvider"),
) {
    private val logger: CloudXLogger = CXLogger.forComponent("AppSetIdProvider")

    /** Process-level cache of the resolved id. Only meaningful once [resolved] is true. */
    @Volatile private var cached: String? = null

    /** True once [cached] holds a value taken from the store or from a fetch. */
    @Volatile private var resolved: Boolean = false

    /**
     * In-flight refresh. Guarded by [lock] during assignment and the invokeOnCompletion
     * self-clear so that concurrent callers share a single `AppSet.getClient` request.
     */
    @Volatile private var inFlight: Deferred<String?>? = null

    private val lock = Any()

    companion object {
        fun instance(context: Context): AppSetIdProvider = singleton.get(context)

        private const val KEY_APP_SET_ID = "app_set_id"

        private val singleton = ContextSingleton { context ->
            AppSetIdProvider(context)
        }
    }

    /**
     * Returns the App Set ID.
     *
     * Uses [peekAppSetId] first; if nothing is known yet, suspends on a fetch.
     */
    suspend fun getAppSetId(): String? {
        // Called first even when the value is already resolved, so every read also starts a
        // background refresh.
        val peeked = peekAppSetId()
        // Checked before peeked, because a stored or fetched null counts as resolved and must not
        // trigger a waiting fetch.
        if (resolved) return cached
        if (peeked != null) return peeked
        return refreshAndJoin()
    }

    /**
     * Non-blocking read: returns [cached] if already resolved, otherwise returns the persisted
     * store value or null without suspending on a fetch. Starts a background refresh when the
     * value is not yet resolved.
     */
    suspend fun peekAppSetId(): String? {
        if (resolved) return cached
        val persisted = withIOContext { persistedOrNull() }
        // A fetch may finish while the store read runs; its value wins over the older persisted
        // one.
        if (resolved) return cached // another caller resolved the value meanwhile
        if (persisted != null) {
            cached = persisted.value
            resolved = true
            warmUp()
            return persisted.value
        }
        warmUp()
        return null
    }

    /**
     * Fire-and-forget background refresh. Starts a fetch via [refreshAndJoin] but does not await
     * it. Used to pick up changes in the App Set ID.
     *
     * @see getAppSetId
     */
    fun warmUp() {
        scope.launch { refreshAndJoin() }
    }

    /**
     * Joins an existing in-flight refresh, or starts one. Returns the result.
     */
    private suspend fun refreshAndJoin(): String? {
        val deferred = synchronized(lock) {
            // A finished or cancelled Deferred is skipped, so a completed refresh is never reused
            // and each call after it starts a new fetch.
            inFlight?.takeIf { it.isActive } ?: scope.async { fetchAndStore() }.also { latest ->
                inFlight = latest
                latest.invokeOnCompletion {
                    synchronized(lock) {
                        // The identity check stops a late completion from clearing a newer request
                        // that has already replaced this one.
                        if (inFlight === latest) inFlight = null
                    }
                }
            }
        }
        return deferred.await()
    }

    /**
     * Calls [fetchAppSetId], then updates [cached] / [resolved] / store with the result,
     * which is null when the fetch failed.
     */
    private suspend fun fetchAndStore(): String? = withIOContext {
        val id = try {
            fetchAppSetId()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.w("Failed to get App Set ID", e)
            null
        }
        // A failed fetch still marks the value as resolved with null and overwrites any persisted
        // id.
        cached = id
        resolved = true
        store.putString(KEY_APP_SET_ID, id)
        id
    }

    /**
     * The contains check lets a stored null count as known, which avoids fetching again on every
     * start.
     */
    private fun persistedOrNull(): Persisted? =
        if (store.contains(KEY_APP_SET_ID)) Persisted(store.getString(KEY_APP_SET_ID)) else null

    /**
     * Wrapper for a store read, so that a stored null can be told apart from a missing entry.
     */
    private class Persisted(val value: String?)

    private suspend fun fetchAppSetId(): String? {
        return suspendCancellableCoroutine { cont ->
            val task = AppSet.getClient(context).appSetIdInfo
            task.addOnSuccessListener { info ->
                val id = info.id?.takeIf { it.isNotBlank() }
                // Only the first listener to fire may resume; any later success, failure or cancel
                // callback is ignored.
                if (cont.isActive) cont.resume(id)
            }
            task.addOnFailureListener { e ->
                logger.w("App Set ID request failed", e)
                if (cont.isActive) cont.resume(null)
            }
            task.addOnCanceledListener {
                if (cont.isActive) cont.resume(null)
            }
        }
    }
}
