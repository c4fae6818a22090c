/*
 * Selects which GPP section a decode call reads, such as EU_TCF.
 */
package io.cloudx.sdk.internal.privacy

enum class GppTarget {
    EU_TCF,
    US_CA,
    US_NATIONAL,
}
