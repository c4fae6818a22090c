/*
 * Builds MRAID JavaScript by filling {{name}} placeholders in a template and escapes strings so
 * they can sit inside single-quoted JavaScript literals.
 */
package io.cloudx.sdk.internal.renderer.mraid

private const val PLACEHOLDER_START = "{{"
private const val PLACEHOLDER_END = "}}"

internal fun renderMraidJavaScriptTemplate(
    template: String,
    placeholders: Map<String, String>,
): String {
    val script = StringBuilder(template.length)
    var index = 0

    // Example: "a{{x}}b" with x mapped to "1" appends "a", finds "}}" at index 4, inserts "1",
    // moves index to 6, then appends "b" to give "a1b".
    while (index < template.length) {
        val placeholderStart = template.indexOf(PLACEHOLDER_START, startIndex = index)
        if (placeholderStart == -1) {
            script.append(template, index, template.length)
            break
        }

        script.append(template, index, placeholderStart)

        val placeholderNameStart = placeholderStart + PLACEHOLDER_START.length
        val placeholderEnd = template.indexOf(PLACEHOLDER_END, startIndex = placeholderNameStart)
        // Names are not trimmed, so "{{ x }}" looks up " x ", and inserted values are not
        // re-scanned for placeholders.
        require(placeholderEnd != -1) {
            "Unterminated MRAID JavaScript placeholder at index $placeholderStart"
        }

        val placeholderName = template.substring(placeholderNameStart, placeholderEnd)
        val placeholderValue = requireNotNull(placeholders[placeholderName]) {
            "Unknown MRAID JavaScript placeholder at index $placeholderStart: $placeholderName"
        }

        script.append(placeholderValue)
        index = placeholderEnd + PLACEHOLDER_END.length
    }

    return script.toString()
}

/**
 * Each character is handled once, so an inserted backslash is never escaped again; "it's" becomes
 * "it\'s", and double quotes pass through unchanged.
 */
internal fun String.toJavaScriptPlaceholderValue(): String = buildString(length) {
    this@toJavaScriptPlaceholderValue.forEach { char ->
        when (char) {
            '\\' -> append("\\\\")
            '\'' -> append("\\'")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\u2028' -> append("\\u2028")
            '\u2029' -> append("\\u2029")
            else -> append(char)
        }
    }
}
