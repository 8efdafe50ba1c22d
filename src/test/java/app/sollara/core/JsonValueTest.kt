/*
 * Checks JsonValue.encode: compact output, keys kept in their given order even when repeated, and
 * string escaping.
 */
package app.sollara.core

import app.sollara.core.JsonValue.Arr
import app.sollara.core.JsonValue.Bool
import app.sollara.core.JsonValue.Dbl
import app.sollara.core.JsonValue.Num
import app.sollara.core.JsonValue.Obj
import app.sollara.core.JsonValue.Str
import org.junit.Assert.assertEquals
import org.junit.Test

class JsonValueTest {
    @Test
    fun encodeIsCompactKeepsKeyOrderAndEscapes() {
        val v = Obj(listOf("b" to Num(1), "a" to Arr(listOf(Str("q\"\\\n\r\t\u0001é"), Bool(true), Dbl(2.0), Dbl(-2.5))),
            "b" to Arr(emptyList())))
        // Control characters are escaped while é stays as it is. A double with no fraction prints
        // as an integer.
        assertEquals("""{"b":1,"a":["q\"\\\n\r\t\u0001é",true,2,-2.5],"b":[]}""", v.encode())
    }
}
