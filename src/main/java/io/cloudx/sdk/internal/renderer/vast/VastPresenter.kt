/*
 * Declares one suspending call that shows a VastPresentation in a Context.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context

internal interface VastPresenter {
    suspend fun present(context: Context, presentation: VastPresentation)
}
