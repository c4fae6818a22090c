package io.cloudx.sdk.internal.renderer

/** ADM size guard for renderers: rejects empty or oversized markup. */
internal const val MAX_ADM_SIZE_BYTES = 8 * 1024 * 1024 // 8 MB
private const val RENDERER_LOAD_FAILED = "renderer_load_failed"
private const val REASON_EMPTY_ADM = "empty_adm"
private const val REASON_SIZE_LIMIT = "size_limit_exceeded"

/** Tracks the matching renderer metric when [admBytes] is empty or oversized; returns whether it was rejected. */
internal fun trackAdmSizeRejection(rendererTelemetry: RendererTelemetry, admBytes: Int): Boolean =
    when {
        // The empty check comes first, so a size of zero is reported as empty_adm.
        admBytes == 0 -> {
            rendererTelemetry.track(RENDERER_LOAD_FAILED, REASON_EMPTY_ADM)
            true
        }

        // The limit is inclusive: exactly 8388608 bytes is accepted and one byte more is rejected.
        admBytes > MAX_ADM_SIZE_BYTES -> {
            rendererTelemetry.track(RENDERER_LOAD_FAILED, REASON_SIZE_LIMIT)
            true
        }

        else -> false
    }
