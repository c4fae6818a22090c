/*
 * Tests jsonToArbiterResponse. A known platform is matched to its CloudXArbiterPlatform constant
 * regardless of case, and an unknown one keeps the server's name. platformName falls back to the
 * platform's own name, and extras values become strings. A missing platform, a missing bidId or
 * text that is not JSON fails with NETWORK_INVALID_RESPONSE.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArbiterJsonTest {

    /**
     * If parsing failed, the cast throws and fails the test.
     */
    private fun success(json: String): ArbiterResponse = (jsonToArbiterResponse(json) as CXResult.Success).value

    @Test
    fun knownPlatformIsMatchedIgnoringCaseAndNamedByItsConstant() {
        // For a known platform the name comes from the constant, "GAM", even though the JSON holds
        // the string "null". The number 3 in extras is read back as the string "3".
        val response = success("""{"platform":"gam","bidId":"b1","platformName":"null","extras":{"k":"v","n":3}}""")
        assertEquals(CloudXArbiterPlatform.GAM, response.platform)
        assertEquals("GAM", response.platformName)
        assertEquals("b1", response.bidId)
        assertEquals(mapOf("k" to "v", "n" to "3"), response.extras)
    }

    @Test
    fun unknownPlatformKeepsTheServersNameAndPlatformNameIsPassedThrough() {
        val response = success("""{"platform":"MaxMediation","bidId":"b2","platformName":"My Max"}""")
        assertEquals("MaxMediation", response.platform.name)
        assertEquals("My Max", response.platformName)
        assertEquals(emptyMap<String, String>(), response.extras)
        // A blank platform name falls back to the platform's own.
        assertEquals("NONE", success("""{"platform":"none","bidId":"b3","platformName":" "}""").platformName)
    }

    @Test
    fun missingRequiredFieldsFail() {
        for (json in listOf(
            """{"bidId":"b1"}""",
            """{"platform":"CLOUDX"}""",
            "<html>",
        )) {
            val result = jsonToArbiterResponse(json)
            // The input is passed as the message so a failure shows which JSON was accepted.
            assertEquals(json, CloudXErrorCode.NETWORK_INVALID_RESPONSE, (result as? CXResult.Failure)?.error?.code)
        }
    }
}
