package io.cloudx.sdk.internal.testing

/**
 * A marker annotation that designates an API as internal or testing-only.
 *
 * This annotation is used to indicate that the annotated element is not part of the
 * public API and should only be used within the library's internal code or by a
 * specific test harness. The binary retention ensures that consumers of the library
 * will not experience warnings or errors related to the usage of this annotation.
 */
@Retention(AnnotationRetention.BINARY)
annotation class CXInternalTestingApi
