package io.cloudx.sdk.internal.remotelog

import io.cloudx.sdk.CloudXLogLevel

/**
 * Configuration for creating a remote log handler.
 *
 * @property minLevel Minimum log level to collect (entries with lower priority are skipped)
 * @property messageFilters List of substrings to filter by (OR logic: match any). Empty = all logs
 * @property durationSeconds Optional duration limit (null = no duration limit)
 * @property maxEntries Optional maximum number of entries to collect (null = no entry limit)
 */
data class RemoteLogConfig(
    val minLevel: CloudXLogLevel,
    val messageFilters: List<String> = emptyList(),
    val durationSeconds: Long? = null,
    val maxEntries: Int? = null
)
