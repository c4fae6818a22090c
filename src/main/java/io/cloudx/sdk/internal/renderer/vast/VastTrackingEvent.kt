/*
 * Ties each SDK-raised playback event to its VAST XML tracking name and resolves names back to
 * events.
 */
package io.cloudx.sdk.internal.renderer.vast

/** The SDK-fired tracking events it can raise from playback. */
internal enum class VastTrackingEvent(val xmlName: String) {
    START("start"),
    FIRST_QUARTILE("firstQuartile"),
    MIDPOINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    CLOSE_LINEAR("closeLinear"),
    PAUSE("pause"),
    RESUME("resume"),
    SKIP("skip"),
    MUTE("mute"),
    UNMUTE("unmute"),
    CREATIVE_VIEW("creativeView"),
    ;
    companion object {
        private val byXmlName = entries.associateBy { it.xmlName }
        /**
         * Exact, case-sensitive lookup; unknown names such as a differently cased one return null.
         */
        fun fromXmlName(name: String): VastTrackingEvent? = byXmlName[name]
    }
}
