package io.cloudx.sdk.internal.httpclient

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Host of this http(s) URL (lowercase, as OkHttp canonicalizes it), or null when the string is not
 * a parseable http(s) URL.
 */
internal fun String.toHttpHostOrNull(): String? = toHttpUrlOrNull()?.host
