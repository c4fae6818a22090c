/*
 * Integer codes passed to vastFailure and VastEventTracker.fireError; fireError substitutes the
 * code into error beacon URLs and keys its fire-once set per code.
 */
package io.cloudx.sdk.internal.renderer.vast

/**
 * `[ERRORCODE]` macro values sent in VAST error beacons.
 */
internal object VastErrorCode {
    const val UNDEFINED = 900
    const val XML_PARSE_ERROR = 100
    const val SCHEMA_VALIDATION_ERROR = 101
    const val VERSION_UNSUPPORTED = 102
    const val WRAPPER_GENERAL_ERROR = 300
    const val WRAPPER_TIMEOUT = 301
    const val WRAPPER_DEPTH_EXCEEDED = 302
    const val NO_AD = 303
    /**
     * Listed after the 300 group, so the constants are not in numeric order.
     */
    const val LINEARITY_MISMATCH = 201
    const val LINEAR_GENERAL_ERROR = 400
    const val MEDIA_FILE_NOT_FOUND = 401
    const val MEDIA_FILE_TIMEOUT = 402
    const val MEDIA_FILE_UNSUPPORTED = 403
    const val MEDIA_FILE_DISPLAY_ERROR = 405
}
