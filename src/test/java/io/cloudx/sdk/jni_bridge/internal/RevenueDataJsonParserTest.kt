/*
 * Pins the rules of RevenueDataJsonParser.parse. Platform, revenue and adFormat are required, and
 * strings are trimmed. Known platform names map to CloudXRevenuePlatform constants in any letter
 * case. Optional fields that are blank, non-string or an unknown precision become null. A required
 * field that is missing or invalid, or text that is not a JSON object, makes parse return null
 * rather than throw.
 */
package io.cloudx.sdk.jni_bridge.internal

import io.cloudx.sdk.CloudXRevenuePlatform
import io.cloudx.sdk.CloudXRevenuePrecision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RevenueDataJsonParserTest {

    @Test
    fun fullPayloadIsParsedWithTrimmedStrings() {
        // The padding around " admob " and " BANNER " tests trimming: the lower-case platform must
        // still match ADMOB, and the format comes back as BANNER.
        val data = RevenueDataJsonParser.parse("""{
            "platform":" admob ","revenue":0.0125,"adFormat":" BANNER ","currencyCode":"USD",
            "precision":"EXACT","networkName":"meta","adUnitId":"u1","thirdPartyAdPlacementId":"p1",
            "creativeId":"c1","networkPlacement":"np","countryCode":"DE","userSegment":"whales"
        }""")!!
        assertEquals(CloudXRevenuePlatform.ADMOB, data.platform)
        assertEquals(0.0125, data.revenue, 0.0)
        assertEquals("BANNER", data.adFormat)
        assertEquals(CloudXRevenuePrecision.EXACT, data.precision)
        assertEquals(
            listOf("USD", "meta", "u1", "p1", "c1", "np", "DE", "whales"),
            listOf(data.currencyCode, data.networkName, data.adUnitId, data.thirdPartyAdPlacementId,
                data.creativeId, data.networkPlacement, data.countryCode, data.userSegment),
        )
    }

    @Test
    fun knownPlatformsIgnoreCaseAndOthersAreCustom() {
        fun platform(name: String) =
            RevenueDataJsonParser.parse("""{"platform":"$name","revenue":1,"adFormat":"REWARDED"}""")!!.platform
        assertEquals(CloudXRevenuePlatform.TOPON, platform("topon"))
        assertEquals(CloudXRevenuePlatform.INMOBI, platform("INMOBI"))
        assertEquals(CloudXRevenuePlatform.GAM, platform("gam"))
        // A name that matches no constant is kept trimmed but in its given case, so " MyMediator "
        // becomes a custom platform named MyMediator.
        assertEquals("MyMediator", platform(" MyMediator ").name)
    }

    @Test
    fun optionalFieldsThatAreBlankOrNotStringsAndUnknownPrecisionBecomeNull() {
        // Revenue may arrive as a numeric string ("1.5"). A precision outside the known values
        // becomes null instead of failing the whole parse.
        val data = RevenueDataJsonParser.parse("""{
            "platform":"GAM","revenue":"1.5","adFormat":"NATIVE",
            "precision":"approximate","currencyCode":" ","networkName":7,"adUnitId":null
        }""")!!
        assertEquals(1.5, data.revenue, 0.0)
        assertEquals(null, data.precision)
        assertEquals(null, data.currencyCode)
        assertEquals(null, data.networkName)
        assertEquals(null, data.adUnitId)
    }

    @Test
    fun missingOrInvalidRequiredFieldsGiveNull() {
        // Each row must give null: a blank or non-string platform; revenue missing, null, "NaN" or
        // non-numeric; adFormat missing or empty; a top-level array; or truncated JSON. "NaN" is
        // refused even though it reads as a double.
        for (json in listOf(
            """{"revenue":1,"adFormat":"BANNER"}""",
            """{"platform":"  ","revenue":1,"adFormat":"BANNER"}""",
            """{"platform":42,"revenue":1,"adFormat":"BANNER"}""",
            """{"platform":"GAM","adFormat":"BANNER"}""",
            """{"platform":"GAM","revenue":null,"adFormat":"BANNER"}""",
            """{"platform":"GAM","revenue":"NaN","adFormat":"BANNER"}""",
            """{"platform":"GAM","revenue":"lots","adFormat":"BANNER"}""",
            """{"platform":"GAM","revenue":1}""",
            """{"platform":"GAM","revenue":1,"adFormat":""}""",
            "[]",
            "{",
        )) {
            assertNull(json, RevenueDataJsonParser.parse(json))
        }
    }
}
