/*
 * Maps OpenRTB integer markup-type codes to enum entries, and from() returns null for a null or
 * unmatched value.
 */
package io.cloudx.sdk.internal.bid

enum class OpenRtbMarkupType(val value: Int) {
    Banner(1),
    Video(2),
    Audio(3),
    Native(4);

    companion object {
        fun from(value: Int?): OpenRtbMarkupType? {
            return entries.firstOrNull { value != null && it.value == value }
        }
    }
}
