package io.cloudx.adapter.googlewaterfall

import android.os.Bundle

import io.cloudx.sdk.CloudXError

/**
 * Events that [FullscreenServeHelper] and the Google callbacks raise for a fullscreen adapter;
 * each adapter forwards them to its own listener type.
 */
interface FullscreenEmit {
    fun onLoaded()
    fun onDisplayed()
    /**
     * [extras] is nullable, so implementers must handle an impression that has no extras.
     */
    fun onImpression(extras: Bundle?)
    fun onClicked()
    fun onHidden()
    fun onError(error: CloudXError)
}
