package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.content.Intent
import android.net.Uri
import io.cloudx.sdk.internal.CXLogger

/**
 * Opens URLs with the app that handles them: `intent:` URLs are parsed into their intent, every
 * other URL is opened with [Intent.ACTION_VIEW]. Activities are started in a new task, since the
 * context may not be an Activity.
 */
internal class ExternalLinkHandlerImpl(private val context: Context) : ExternalLinkHandler {

    private val logger = CXLogger.forComponent("ExternalLinkHandler")

    /**
     * Any exception, such as a malformed intent URI or no activity able to handle it, becomes a
     * failure and is logged with only a summary of the URL.
     */
    override fun invoke(url: String): Result<Unit> = runCatching {
        // The match ignores case, so `INTENT:` URLs are parsed as intents too.
        val intent = if (url.startsWith("intent:", ignoreCase = true)) {
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                // A parsed intent may not name a component or selector chosen by the creative.
                component = null
                selector = null
            }
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }.onFailure { logger.e("Failed to open ${url.toLogUrlSummary()}", it) }
}
