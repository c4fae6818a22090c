package io.cloudx.sdk.internal.renderer.vast

/** Passes the post-load error flag through unchanged. */
internal fun postLoadErrorFlag(didPostLoadErrorFire: Boolean): Boolean = didPostLoadErrorFire
