/*
 * Expands `{{NAME}}` placeholders in JavaScript templates, and escapes values so they can sit
 * inside single-quoted JavaScript literals (toJavaScriptPlaceholderValue).
 */
package io.cloudx.sdk.internal.renderer

/** Delimiters of `{{NAME}}` placeholders in JavaScript templates. */
private const val PLACEHOLDER_START = "{{"
private const val PLACEHOLDER_END = "}}"

/** Substitutes [placeholders] into a JavaScript [template] written with `{{NAME}}` placeholders. */
internal fun renderJsTemplate(template: String, placeholders: Map<String, String>): String =
    buildString(template.length) {
        // Scans left to right. For example, "a{{X}}b" with X=1 copies "a", finds `}}` at 4,
        // appends "1", moves the cursor to 6, then copies the tail "b".
        var cursor = 0
        while (cursor < template.length) {
            val start = template.indexOf(PLACEHOLDER_START, cursor)
            if (start == -1) {
                append(template, cursor, template.length)
                break
            }
            append(template, cursor, start)
            val nameStart = start + PLACEHOLDER_START.length
            val end = template.indexOf(PLACEHOLDER_END, nameStart)
            // A missing `}}` or a name absent from the map throws IllegalArgumentException.
            // Substituted text is never rescanned.
            require(end != -1) { "Unterminated JavaScript placeholder at index $start" }
            val name = template.substring(nameStart, end)
            append(requireNotNull(placeholders[name]) { "Unknown JavaScript placeholder at index $start: $name" })
            cursor = end + PLACEHOLDER_END.length
        }
    }

/** Returns [value] escaped for use inside a single-quoted JavaScript placeholder value. */
internal fun toJavaScriptPlaceholderValue(value: String): String =
    buildString(value.length) {
        for (char in value) {
            // Backslashes, quotes and line terminators, including U+2028 and U+2029, would
            // otherwise end or change the quoted literal.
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
