package io.cloudx.adapter.ixnedor

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Returns the URL as a Uri only when it is an absolute http or https address with a host; blank or
 * other URLs give null.
 */
internal fun String?.toUsableHttpUri(): Uri? {
    if (this.isNullOrBlank()) return null
    val uri = Uri.parse(trim())
    val scheme = uri.scheme?.lowercase()
    return uri.takeIf { (scheme == "http" || scheme == "https") && !it.host.isNullOrEmpty() }
}

/**
 * Opens the ad's privacy page in a browser; the new-task flag lets a non-activity context start it.
 */
internal fun openIxnedorPrivacyUrl(context: Context, uri: Uri) {
    val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}
