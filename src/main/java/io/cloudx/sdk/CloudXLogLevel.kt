/*
 * Ranks log severities by priority, from VERBOSE at 0 to NONE at 5.
 */
package io.cloudx.sdk

enum class CloudXLogLevel(val priority: Int) {
    VERBOSE(0),
    DEBUG(1),
    INFO(2),
    WARN(3),
    ERROR(4),
    NONE(5),
}
