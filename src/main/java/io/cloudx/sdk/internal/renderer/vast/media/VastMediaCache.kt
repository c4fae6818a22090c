package io.cloudx.sdk.internal.renderer.vast.media

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds

/**
 * Disk cache for VAST media files. Files live in a `cloudx_vast` directory under the app
 * cache dir, named by the SHA-256 of the media URL with a per-MIME extension.
 *
 * Limits: 200 MB cap on the whole directory (LRU eviction by `lastModified`); orphans older
 * than 6h — and `.part` download fragments older than 60s — are removed by [sweepOrphans].
 */
internal class VastMediaCache(
    private val cacheRoot: File,
    private val maxDirectoryBytes: Long = MAX_CACHE_DIR_BYTES,
) {

    /**
     * Lease guarding a cached file against eviction. Disk operations on a file happen under its
     * state monitor, and eviction removes both the file and its [leaseStates] registry entry under
     * that same monitor. A held reference ([references] > 0) therefore implies a resident registry
     * entry, so re-resolving a leased file always returns the same state and same-file leases
     * serialize on the monitor instead of racing separate instances.
     */
    private class LeaseState {
        val lock = Any()
        var references = 0
        var deleteRequested = false
    }

    /** Canonical cache file for [mediaUrl]; the extension comes from the URL's MIME type. */
    fun fileFor(mediaUrl: String, extension: String): File {
        // Creates the directory on demand; a failed mkdirs is not reported here and shows up later
        // as a failed write or rename.
        cacheRoot.mkdirs()
        return File(cacheRoot, "${sha256(mediaUrl)}.$extension")
    }

    /** Scratch file for an in-progress download of [finalFile]; promoted via `renameTo` on success. */
    fun partFileFor(finalFile: File): File =
        File(finalFile.parentFile, "${finalFile.name}.${partCounter.incrementAndGet()}$PART_SUFFIX")

    /** Stamps [file] as most-recently-used for LRU eviction. */
    fun touch(file: File, nowEpochMs: Long = System.currentTimeMillis()) {
        file.setLastModified(nowEpochMs)
    }

    /**
     * Acquires a lease on [file] for a cache hit. Returns `null` if the file is gone. While any
     * lease is held, eviction will not delete the file.
     */
    fun acquire(file: File): VastMediaLease? {
        // Loops because a state evicted between lookup and locking is stale; the next pass
        // resolves or creates the resident entry for the path.
        while (true) {
            val state = leaseStateFor(file)
            synchronized(state.lock) {
                // Re-check residency under the lock: eviction removes the registry entry only after
                // deleting the file while holding this monitor, so a stale state has been evicted.
                if (leaseStates[file.absolutePath] !== state) return@synchronized
                if (!file.exists()) return null
                state.references++
                return VastMediaLease(file) { release(file) }
            }
        }
    }

    private fun release(file: File) {
        val state = leaseStateFor(file)
        synchronized(state.lock) {
            if (state.references > 1) {
                state.references--
            } else if (state.references == 0) {
                // More releases than acquires (double release / foreign file); ignore it so an
                // unbalanced release can never drive the count negative and defeat the lease.
            } else {
                // Reached only with references == 1, so this is the last holder and the count
                // drops to zero before any requested delete.
                state.references = 0
                // Last holder released: delete the file if a delete was requested while leased,
                // and drop its registry entry once the file is gone.
                if (state.deleteRequested) {
                    state.deleteRequested = false
                    deleteFile(file)
                }
                evictLeaseStateIfDead(file, state)
            }
        }
    }

    /** Deletes [file] on a failed download, unless a lease is currently holding it. */
    fun delete(file: File) {
        val state = leaseStateFor(file)
        synchronized(state.lock) {
            // A leased file stays on disk; the holder's last release deletes it instead.
            if (state.references > 0) {
                state.deleteRequested = true
                return
            }
            deleteFile(file)
            evictLeaseStateIfDead(file, state)
        }
    }

    /** Deletes [file]; if it cannot be removed now, marks it for removal at process exit. */
    private fun deleteFile(file: File) {
        // deleteOnExit is a fallback only when the file still exists after a failed delete; an
        // already-absent file needs nothing.
        if (!file.delete() && file.exists()) {
            file.deleteOnExit()
        }
    }

    /**
     * Evicts unleased files (oldest-`lastModified` first) until [expectedBytes] more bytes fit
     * under the cap. Returns false if [expectedBytes] alone exceeds the cap, or if the cache
     * cannot make room because the remaining files are leased.
     */
    fun ensureCapacity(expectedBytes: Long): Boolean {
        if (expectedBytes > maxDirectoryBytes) return false
        // A missing or unreadable directory yields null, treated as room available; sorting by
        // lastModified makes the loop evict least-recently-touched files first.
        val files = cacheRoot.listFiles()?.sortedBy { it.lastModified() } ?: return true
        val currentBytes = files.sumOf { it.length() }
        // Example: 190 MB on disk plus a 50 MB reservation gives 240 MB, so at least 40 MB of
        // unleased files must go under a 200 MB cap.
        var bytesAfterReservation = currentBytes + expectedBytes
        for (file in files) {
            if (bytesAfterReservation <= maxDirectoryBytes) break
            // Leased files return 0 and are skipped, so the loop can finish over the cap and
            // report false.
            bytesAfterReservation -= deleteIfUnretained(file)
        }
        return bytesAfterReservation <= maxDirectoryBytes
    }

    /**
     * Deletes leftover files: `.part` fragments older than [PART_ORPHAN_TTL], and any other file
     * older than [ORPHAN_TTL]. A leased file is never deleted, whatever its age.
     */
    fun sweepOrphans(nowEpochMs: Long = System.currentTimeMillis()) {
        try {
            val files = cacheRoot.listFiles() ?: return
            for (file in files) {
                val isPart = file.name.endsWith(PART_SUFFIX)
                val age = nowEpochMs - file.lastModified()
                // A fresh `.part` may belong to a download still streaming, so only fragments idle
                // past 60s count as orphans; finished media gets 6h.
                val expired = (isPart && age > PART_ORPHAN_TTL.inWholeMilliseconds) ||
                        (!isPart && age > ORPHAN_TTL.inWholeMilliseconds)
                if (expired) deleteIfUnretained(file)
            }
        } catch (ignored: SecurityException) {
            // Cleanup is best-effort.
        }
    }

    /**
     * Deletes [file] if no lease holds it and returns the bytes freed; otherwise leaves it and
     * returns 0. Evicts the lease registry entry once the file is gone, so [leaseStates] can't
     * grow without bound.
     */
    private fun deleteIfUnretained(file: File): Long {
        val state = leaseStateFor(file)
        synchronized(state.lock) {
            if (state.references > 0) return 0L
            val bytes = file.length()
            val deleted = file.delete()
            evictLeaseStateIfDead(file, state)
            return if (deleted) bytes else 0L
        }
    }

    /** Drops [state] from the lease registry once no lease holds it and the file is removed. */
    private fun evictLeaseStateIfDead(file: File, state: LeaseState) {
        // The file must be gone too; otherwise a later acquire could lease a still-present file
        // through a new state while this one is dropped.
        if (state.references == 0 && !file.exists()) {
            // Two-argument remove drops the entry only if it still maps to this instance, leaving
            // a newer state for the same path untouched.
            leaseStates.remove(file.absolutePath, state)
        }
    }

    private fun leaseStateFor(file: File): LeaseState =
        leaseStates.getOrPut(file.absolutePath) { LeaseState() }

    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    companion object {
        const val CACHE_DIR_NAME = "cloudx_vast"
        const val MAX_CACHE_DIR_BYTES = 200L * 1024 * 1024
        const val PART_SUFFIX = ".part"
        val PART_ORPHAN_TTL = 60.seconds
        val ORPHAN_TTL = 6.hours

        /**
         * Held in the companion so every cache instance in the process shares one lease registry,
         * keyed by absolute path.
         */
        private val leaseStates = ConcurrentHashMap<String, LeaseState>()

        fun forContext(context: Context) =
            VastMediaCache(File(context.cacheDir, CACHE_DIR_NAME))

        /**
         * Process-wide counter gives concurrent downloads of the same target distinct `.part`
         * names, so they never write into one fragment.
         */
        private val partCounter = AtomicLong()
    }
}
