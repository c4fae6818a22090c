/*
 * Binds the generic fullscreen wrapper contract to app-open events.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper

internal interface AppOpenWrapper : FullscreenAdWrapper<AppOpenWrapperEvent>
