package io.cloudx.sdk

/**
 * An object holding resources that must be released once it is no longer used.
 */
interface CloudXDestroyable {
    /**
     * Releases the resources held by this object; it must not be used afterwards.
     */
    fun destroy()
}
