package io.cloudx.adapter.googlecommon

/**
 * Reason an adapter load could not produce an ad.
 */
enum class LoadErrorKind { APP_ID_MISSING, INVALID_REQUEST, OTHER }
