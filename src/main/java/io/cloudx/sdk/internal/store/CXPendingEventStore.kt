/*
 * Keeps pending events in a text file, one serialized event per line, so they can be handed back
 * later as one batch. append adds a line to the end of the file, and readAllAndClear parses every
 * line and then deletes the file, so a stored line is returned at most once. Both methods hold the
 * same mutex, so an append cannot fall between a read and its delete on one store instance.
 */
package io.cloudx.sdk.internal.store

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * File-backed store that keeps one serialized entry per line.
 * Errors are logged, never thrown.
 *
 * @param maxFileSizeBytes [append] drops new events once the file reaches this size;
 *   if the file exceeds it, [readAllAndClear] deletes it without returning entries.
 */
internal class CXPendingEventStore<T>(
    private val file: File,
    private val serialize: (T) -> String,
    private val deserialize: (String) -> T?,
    private val maxFileSizeBytes: Long = 5L * 1024 * 1024
    ) {

    /**
     * Shared by both methods so that a line appended during a read cannot be deleted along with
     * the file without being returned.
     */
    private val mutex = Mutex()
    private val logger = CXLogger.forComponent("CXPendingEventStore")

    suspend fun append(event: T) {
        mutex.withLock {
            try {
                file.parentFile?.mkdirs()
                // Uses >=, so with the default 5 MiB (5,242,880 bytes) a file of exactly that
                // length already rejects events, while one long line can still push it past the
                // limit.
                if (file.exists() && file.length() >= maxFileSizeBytes) {
                    logger.w("Pending store ${file.name} at capacity ($maxFileSizeBytes bytes), dropping event")
                    return
                }
                // readLines splits on this newline, so a serialized event that contains a line
                // break comes back as several lines.
                file.appendText(serialize(event) + "\n")
            } catch (e: Exception) {
                logger.e("Failed to append event to ${file.name}: ${e.message}")
            }
        }
    }

    suspend fun readAllAndClear(): List<T> {
        return mutex.withLock {
            if (!file.exists()) return@withLock emptyList()

            // Uses >, unlike append's >=, so a file filled to exactly the limit is still read and
            // only an oversized file is thrown away with its entries.
            if (file.length() > maxFileSizeBytes) {
                logger.w("Pending store file ${file.name} exceeds $maxFileSizeBytes bytes (${file.length()}), clearing without retry")
                file.delete()
                return@withLock emptyList()
            }

            val lines = try {
                file.readLines()
            } catch (e: Exception) {
                logger.e("Failed to read ${file.name}: ${e.message}")
                return@withLock emptyList()
            }

            // A line is dropped if it is blank, if deserialize returns null or if deserialize
            // throws, so the list can be shorter than the line count.
            val items = lines.filter { it.isNotBlank() }.mapNotNull { line ->
                try {
                    deserialize(line)
                } catch (e: Exception) {
                    logger.w("Skipping corrupt line in ${file.name}: ${e.message}")
                    null
                }
            }

            // If the file cannot be deleted, the parsed items are discarded as well, so a later
            // call cannot return the same lines a second time.
            if (!file.delete()) {
                logger.e("Failed to delete ${file.name}, skipping to prevent duplicate delivery")
                return@withLock emptyList()
            }

            items
        }
    }

}
