/*
 * Collects the metric name strings that renderer code hands to RendererTelemetry.track, grouped by
 * area: page lifecycle, bridge errors, VAST and native media, video progress, OMID, leaks,
 * fullscreen presentation and watchdog, security denials, click routing and MRAID close. The
 * value, not the constant name, is what track receives, so editing a value changes the reported
 * name for every caller that uses the constant.
 */
package io.cloudx.sdk.internal.renderer

internal object RendererMetricName {
    // Renderer construction and page lifecycle.
    const val WEBVIEW_CREATE_MS = "renderer_webview_create_ms"
    /**
     * Only WEBVIEW_CREATE_MS above has its emitter in view: trackWebViewCreate sends it with the
     * block's elapsed uptime millis, clamped to zero or more.
     */
    const val HTML_LOAD_MS = "renderer_html_load_ms"
    const val LOAD_SUCCESS = "renderer_load_success"
    const val LOAD_FAILED = "renderer_load_failed"
    const val RENDER_SUCCESS = "renderer_render_success"
    const val RENDER_FAILED = "renderer_render_failed"
    const val HTML_PAINT_MS = "renderer_html_paint_ms"
    const val TIME_TO_CLOSE_ENABLED_MS = "renderer_time_to_close_enabled_ms"
    /**
     * WEBVIEW_CRASH is separate from RENDERER_FULLSCREEN_CRASH_CLOSE further down, which has its
     * own value.
     */
    const val WEBVIEW_CRASH = "renderer_webview_crash"

    // Client-side portions of the bridge failure taxonomy.
    const val MRAID_EXPAND_ERROR = "renderer_mraid_expand_error"
    const val MRAID_RESIZE_ERROR = "renderer_mraid_resize_error"
    const val NATIVE_PARSE_ERROR = "renderer_native_parse_error"

    // Native renderer asset and media execution.
    const val VAST_PARSE_ERROR = "renderer_vast_parse_error"
    const val VAST_ERROR_CODE = "renderer_vast_error_code"
    const val VAST_WRAPPER_DEPTH = "renderer_vast_wrapper_depth"
    const val VAST_WRAPPER_RESOLUTION = "renderer_vast_wrapper_resolution"
    const val VAST_TRACKER_DROPPED = "renderer_vast_tracker_dropped"
    const val VAST_UNFIRED_EVENT = "renderer_vast_unfired_event"
    /**
     * Constant name and value differ here: VAST_MEDIA_FILE_MISSING sends
     * renderer_vast_media_missing, so search by value when matching reported names to code.
     */
    const val VAST_MEDIA_FILE_MISSING = "renderer_vast_media_missing"
    const val NATIVE_IMAGE_REJECTED = "renderer_native_image_rejected"
    const val MEDIA_LOAD_FAILURE = "renderer_media_load_failure"
    const val NO_COMPATIBLE_MEDIA = "renderer_no_compatible_media"
    const val CREATIVE_SIZE_BYTES = "renderer_creative_size_bytes"
    const val CLICK_LATENCY_MS = "renderer_click_latency_ms"

    // VAST video analytics.
    const val VIDEO_TTFF = "renderer_video_ttff_ms"
    /**
     * VIDEO_TTFF above carries an _ms suffix only in its value, not in its constant name.
     */
    const val VIDEO_START = "renderer_video_start"
    const val VIDEO_FIRST_QUARTILE = "renderer_video_first_quartile"
    const val VIDEO_MIDPOINT = "renderer_video_midpoint"
    const val VIDEO_THIRD_QUARTILE = "renderer_video_third_quartile"
    const val VIDEO_COMPLETE = "renderer_video_complete"
    const val VIDEO_SKIP = "renderer_video_skip"
    const val VIDEO_ERROR = "renderer_video_error"

    // OMID frontend integration.
    const val OMID_ACTIVATION_FAILED = "method_renderer_omid_activation_failed"
    /**
     * These OMID values, like OMID_ACTIVATION_FAILED above, start with method_renderer_, unlike
     * OMID_VIDEO_NO_VERIFICATION further down.
     */
    const val OMID_PARTNER_MISSING = "method_renderer_omid_partner_missing"
    const val OMID_MEDIA_EVENTS_FAILED = "method_renderer_omid_media_events_failed"
    const val OMID_CONTEXT_FAILED = "method_renderer_omid_context_failed"
    const val OMID_SESSION_FAILED = "method_renderer_omid_session_failed"
    const val OMID_ADEVENTS_FAILED = "method_renderer_omid_ad_events_failed"
    const val OMID_IMPRESSION_FIRE_FAILURE = "method_renderer_omid_impression_fire_failure"
    const val OMID_CONFIGURATION_FAILED = "method_renderer_omid_configuration_failed"
    const val OMID_JS_INJECTION_FAILED = "method_renderer_omid_js_injection_failed"
    // VAST video played without verification resources.
    const val OMID_VIDEO_NO_VERIFICATION = "renderer_omid_video_no_verification"
    // Resource lifecycle leak diagnostics.
    const val RENDERER_BANNER_LEAK = "method_renderer_banner_leak"
    /**
     * The two fullscreen leak values have no renderer_ prefix, unlike the banner leak above.
     */
    const val FULLSCREEN_INTERSTITIAL_LEAK = "fullscreen_interstitial_leak"
    const val FULLSCREEN_REWARDED_LEAK = "fullscreen_rewarded_leak"
    const val RENDERER_FULLSCREEN_ANDROID_SINGLETASK_TEARDOWN =
        "renderer_fullscreen_android_singletask_teardown"

    // Fullscreen presentation setup failures.
    const val FULLSCREEN_INTERSTITIAL_PRESENT_FAILED = "fullscreen_interstitial_present_failed"
    /**
     * Present failures are split per format, one name for interstitial and one for rewarded, both
     * without a renderer_ prefix.
     */
    const val FULLSCREEN_REWARDED_PRESENT_FAILED = "fullscreen_rewarded_present_failed"

    // Fullscreen reward outcome.
    const val FULLSCREEN_REWARD_EARNED = "fullscreen_reward_earned"
    const val FULLSCREEN_REWARD_FORFEIT = "fullscreen_reward_forfeit"

    // Fullscreen watchdog stuck-state counters.
    const val RENDERER_FULLSCREEN_WATCHDOG_STUCK_LOAD = "renderer_stuck_load"
    /**
     * Like RENDERER_FULLSCREEN_WATCHDOG_STUCK_LOAD above, these values omit fullscreen and
     * watchdog, so renderer_stuck_ready is the string tracked.
     */
    const val RENDERER_FULLSCREEN_WATCHDOG_STUCK_READY = "renderer_stuck_ready"
    const val RENDERER_FULLSCREEN_WATCHDOG_STUCK_IMPRESSION = "renderer_stuck_impression"
    const val RENDERER_FULLSCREEN_WATCHDOG_STUCK_CLOSE = "renderer_stuck_close"

    // End card display.
    const val RENDERER_END_CARD_SHOWN = "renderer_end_card_shown"

    // Fullscreen renderer closed by a crash.
    const val RENDERER_FULLSCREEN_CRASH_CLOSE = "renderer_fullscreen_crash_close"

    // Close gesture before the creative's impression.
    const val CLOSE_BEFORE_IMPRESSION = "renderer_close_before_impression"

    // Asset security lifecycle.
    const val INLINE_VIDEO_UNMUTE_DENIED = "method_renderer_inline_video_unmute_denied"
    /**
     * Denial metrics in this group all use the method_renderer_ prefix.
     */
    const val NAVIGATION_DENIED = "method_renderer_navigation_denied"
    const val BRIDGE_REJECTED = "method_renderer_bridge_rejected"
    const val MRAID_OPEN_DENIED = "method_renderer_mraid_open_denied"

    // Raw-ADM click routing.
    const val CLICK_DESTINATION = "renderer_click_destination"
    /**
     * CLICK_DESTINATION and CLICK_BLOCKED keep the plain renderer_ prefix, unlike the denial group
     * above.
     */
    const val CLICK_BLOCKED = "renderer_click_blocked"

    // SDK-owned MRAID close lifecycle.
    const val MRAID_CLOSE_REJECTED = "method_renderer_mraid_close_rejected"
    /**
     * The three MRAID close names share the method_renderer_mraid_ prefix.
     */
    const val MRAID_UNLOAD_REJECTED = "method_renderer_mraid_unload_rejected"
    const val MRAID_CUSTOM_CLOSE_IGNORED = "method_renderer_mraid_custom_close_ignored"

    // Subresource load failures inside the renderer WebView.
    const val SUBRESOURCE_FAILURE = "renderer_subresource_failure"
}
