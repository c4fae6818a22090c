/*
 * Declares one logging method per severity, from verbose through error.
 */
package io.cloudx.sdk

interface CloudXLogger {
    /**
     * Every method takes a message plus an optional throwable defaulting to null.
     */
    fun v(message: String, throwable: Throwable? = null)
    fun d(message: String, throwable: Throwable? = null)
    fun i(message: String, throwable: Throwable? = null)
    fun w(message: String, throwable: Throwable? = null)
    fun e(message: String, throwable: Throwable? = null)
}
