// Plain stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.cloudxio), not the real SDK,
// for building and running this project. Only the members this project calls are present.
package com.iab.omid.library.cloudxio

/** Inserts a script element carrying the given JavaScript into HTML markup. */
object ScriptInjector {
    @JvmStatic
    fun injectScriptContentIntoHtml(scriptContent: String, html: String): String {
        val script = "<script type=\"text/javascript\">$scriptContent</script>"
        // After the opening <head> tag when there is one, else after <html>, else at the start.
        for (tag in listOf("<head", "<html")) {
            val start = html.indexOf(tag, ignoreCase = true)
            if (start >= 0) {
                val end = html.indexOf('>', start)
                if (end >= 0) return html.substring(0, end + 1) + script + html.substring(end + 1)
            }
        }
        return script + html
    }
}
