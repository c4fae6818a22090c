/*
 * Runs one arbiter comparison for an app key and turns the reply into a public result. The request
 * provider builds the body and ArbiterApi sends it. A failure is returned unchanged, while a
 * success is copied field by field into a CXArbiterResult.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.internal.CXArbiterResult
import io.cloudx.sdk.internal.util.CXResult

internal class ArbiterService(
    private val appKey: String,
    private val api: ArbiterApi,
    private val requestProvider: ArbiterRequestProvider,
) {
    suspend fun runArbiter(
        id: String,
        configuration: CloudXArbiterConfiguration,
    ): CXResult<CloudXArbiterResult> {
        val body = requestProvider.create(id, configuration)
        return when (val result = api.runArbiter(appKey, body)) {
            is CXResult.Failure -> result
            is CXResult.Success -> {
                val response = result.value
                // The result is labelled with the caller's id, not with anything from the
                // response, so it matches the request that was built from that id.
                CXResult.Success(
                    CXArbiterResult(
                        id = id,
                        platform = response.platform,
                        platformName = response.platformName,
                        bidId = response.bidId,
                        extras = response.extras,
                    )
                )
            }
        }
    }
}
