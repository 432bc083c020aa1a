/*
 * Checks randomCode: a code of length 6 has six code points, each outside the Basic Multilingual
 * Plane, as emoji are.
 */
package ui.internal

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The internal screen's code dialog, which shows a code the way a device does.
 */
class InternalTest {
    @Test
    fun `the code dialog shows six symbols, each one emoji`() {
        val symbols = randomCode(6).codePoints().toArray()
        assertEquals(6, symbols.size)
        assertTrue(symbols.all { Character.isSupplementaryCodePoint(it) })
    }
}
