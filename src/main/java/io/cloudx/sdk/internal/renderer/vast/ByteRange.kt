package io.cloudx.sdk.internal.renderer.vast

/** Outcome of parsing an HTTP `Range` header against a file of known size. */
internal sealed interface ByteRange {
    /** No usable range: the whole file is served with 200. */
    data object NotRanged : ByteRange

    /** The inclusive byte span [first]..[last], served with 206. */
    data class Slice(val first: Long, val last: Long) : ByteRange

    /** A range outside the file, answered with 416. */
    data object Unsatisfiable : ByteRange
}
