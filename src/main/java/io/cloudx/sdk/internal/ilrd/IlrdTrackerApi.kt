package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.internal.util.CXResult

/**
 * Abstraction over the HTTP call to the ILRD reporting endpoint.
 */
internal interface IlrdTrackerApi {

    /**
     * Sends [payloadJson] as a JSON body to the ILRD endpoint.
     *
     * @param payloadJson A serialized JSON string.
     */
    suspend fun send(payloadJson: String): CXResult<Unit>
}
