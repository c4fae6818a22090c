package io.cloudx.sdk.internal.privacy

/**
 * Storage key for the US Privacy string.
 */
const val IABUSPrivacy_String = "IABUSPrivacy_String"
