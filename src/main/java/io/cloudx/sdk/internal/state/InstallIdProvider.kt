package io.cloudx.sdk.internal.state

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.util.withIOContext

/**
 * Provides the install id: a random UUID created on first use and kept in [DeviceIdStore], so it
 * stays the same until the app's data is cleared.
 */
internal class InstallIdProvider(
    private val store: DeviceIdStore,
) {
    @Volatile
    private var cached: String? = null

    /**
     * A cache hit needs no lock. A miss loads on the IO dispatcher under the lock.
     */
    suspend fun getInstallId(): String = cached ?: withIOContext { loadOrCreate() }

    /**
     * Loads (or creates) the id ahead of the first request.
     */
    fun warmUp() {
        // Runs on the calling thread, unlike getInstallId.
        loadOrCreate()
    }

    @Synchronized
    private fun loadOrCreate(): String {
        // Rechecked under the lock, so concurrent first calls store only one UUID.
        cached?.let { return it }
        // A blank stored id is replaced by a new one.
        val id = store.getString(KEY_INSTALL_ID)?.takeIf { it.isNotBlank() }
            ?: randomUUID().also { store.putString(KEY_INSTALL_ID, it) }
        cached = id
        return id
    }

    companion object {
        private const val KEY_INSTALL_ID = "install_id"

        private val singleton = ContextSingleton { context ->
            InstallIdProvider(DeviceIdStore.instance(context))
        }

        fun instance(context: Context): InstallIdProvider = singleton.get(context)
    }
}
