package io.cloudx.sdk.internal.httpclient

/**
 * Sanitized address taxonomy. The implementation classifies raw IP addresses internally;
 * it never returns, stores, logs, or derives from the addresses themselves.
 */
enum class AddressClass(val wireValue: String) {
    /**
     * wireValue is the lowercase string emitted for each class; the enum name itself is never
     * sent.
     */
    PUBLIC("public"),
    LOOPBACK("loopback"),
    UNSPECIFIED("unspecified"),
    PRIVATE("private"),
}
