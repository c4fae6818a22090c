/*
 * Implements VastPresenter by handing each context and presentation to the activity companion's
 * show.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context

internal class VastPresenterAdapter(private val host: VastAdActivity.Companion) :
    VastPresenter {
    override suspend fun present(context: Context, presentation: VastPresentation) {
        host.show(context, presentation)
    }
}
