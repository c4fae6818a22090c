/*
 * Keeps one process-wide prefetch worker reference. @Volatile makes a set on one thread visible to
 * get calls on other threads.
 */
package io.cloudx.adapter.googlewaterfall

import io.cloudx.adapter.googlecommon.GooglePrefetchWorker

/**
 * Process-singleton holding the active [GooglePrefetchWorker].
 */
internal object WorkerHolder {
  @Volatile private var current: GooglePrefetchWorker? = null

  fun set(worker: GooglePrefetchWorker?) {
    current = worker
  }

  fun get(): GooglePrefetchWorker? {
    return current
  }
}
