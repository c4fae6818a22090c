package io.cloudx.sdk.internal.ads

import android.content.Context
import io.cloudx.sdk.CloudXAd

/**
 * Extension of [AdWrapper] for wrappers whose fill can be deposited into the
 * warm-ad cache inventory. Every member has a default suited to wrappers that
 * are not transferable; transferable formats override them.
 */
internal interface TransferableFillWrapper : AdWrapper {

    /** Whether this wrapper is currently transferable. **Default `false`.** */
    val isTransferable: Boolean get() = false

    /** The currently rendered ad. Only meaningful on transferable wrappers;
     *  the default throws. */
    val currentAdSnapshot: CloudXAd
        get() = error(
            "currentAdSnapshot invoked on a wrapper that is not transferable " +
                "\u2014 this should be unreachable, since isTransferable() gates " +
                "deposit into the warm-ad-cache inventory."
        )

    /** The bid payload held by this wrapper. Empty by default. */
    val bidPayload: String get() = ""

    /** Whether this wrapper has already fired its impression callback. */
    val didFireImpression: Boolean get() = false

    /** Whether this wrapper has been destroyed. **Default `false`.** */
    val isDestroyed: Boolean get() = false

    /** Records the reason this wrapper was destroyed. **No-op default.** */
    fun trackDestroyed(reason: String) {}

    /** Suspends rendering of the wrapped ad. **No-op default.** */
    fun suspendRendering() {}

    /** Resumes rendering after [suspendRendering]. **No-op default.** */
    fun resumeRendering() {}

    /**
     * Context owning the rendered ad view, or null when there is none.
     * **Default `null`.**
     */
    val viewContext: Context? get() = null
}
