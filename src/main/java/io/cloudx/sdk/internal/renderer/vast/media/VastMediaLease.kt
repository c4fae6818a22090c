/*
 * Wraps a media file and runs its release callback at most once, on the first close, even if close
 * is called concurrently.
 */
package io.cloudx.sdk.internal.renderer.vast.media

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

internal class VastMediaLease(
	val file: File,
	private val release: () -> Unit
) : AutoCloseable {

	private val closed = AtomicBoolean(false)

	override fun close() {
		if (closed.compareAndSet(false, true)) {
			release()
		}
	}
}
