package io.cloudx.adapter.googlecommon

/**
 * Snapshot of one placement's current fill, as returned by
 * [GooglePrefetchWorker.snapshotFills].
 */
data class FillEntry(
    val adUnitId: String,
    val format: PlacementFormat,
    val type: PlacementType,
    val winnerSource: String?,
    val winnerInstance: String?,
    val mediationGroup: String?,
    val creativeId: String?,
    val responseId: String?,
)
