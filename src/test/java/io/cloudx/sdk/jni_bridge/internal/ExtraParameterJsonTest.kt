/*
 * Checks ExtraParameterJson.decode: the "value" member of a JSON object comes back in Result.Value
 * as plain Kotlin maps, lists, numbers, booleans and nulls. Any payload that is not an object with
 * a "value" member gives Result.Invalid.
 */
package io.cloudx.sdk.jni_bridge.internal

import io.cloudx.sdk.jni_bridge.internal.ExtraParameterJson.Result
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExtraParameterJsonTest {

    @Test
    fun valueIsUnwrappedIntoPlainJavaTypes() {
        // The expected list holds Int 1, so decode must return the JSON integer as an Int; a Long
        // or Double 1 would not be equal and the assertion would fail.
        assertEquals(
            Result.Value(mapOf("a" to listOf(1, null, mapOf("b" to true)), "s" to "x")),
            ExtraParameterJson.decode("""{"value":{"a":[1,null,{"b":true}],"s":"x"}}"""),
        )
        assertEquals(Result.Value(2.5), ExtraParameterJson.decode("""{"value":2.5}"""))
        // An explicit null value still gives Value(null), which is distinct from Invalid, the
        // result when the member is absent.
        assertEquals(Result.Value(null), ExtraParameterJson.decode("""{"value":null}"""))
    }

    @Test
    fun payloadWithoutValueOrNotAnObjectIsInvalid() {
        for (json in listOf("{}", """{"other":1}""", "[1]", "oops", "")) {
            assertEquals(json, Result.Invalid, ExtraParameterJson.decode(json))
        }
    }
}
