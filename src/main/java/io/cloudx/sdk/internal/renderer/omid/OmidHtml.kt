package io.cloudx.sdk.internal.renderer.omid

/**
 * OMID html injection result — [html] is the markup to load; [injected] is true only when OMID JS was added.
 */
internal data class OmidHtml(val html: String, val injected: Boolean)
