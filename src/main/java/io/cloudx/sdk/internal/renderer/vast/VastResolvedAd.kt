package io.cloudx.sdk.internal.renderer.vast

/** A `<Wrapper>`/`<InLine>` ad resolved along its wrapper chain. */
internal data class VastResolvedAd(val ad: VastAd, val wrapperDepth: Int)
