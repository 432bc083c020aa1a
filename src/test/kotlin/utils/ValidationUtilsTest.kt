/*
 * Checks the email and password rules that keep the sign-in, sign-up and password buttons
 * disabled.
 */
package utils

import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The rules that keep the sign-in, sign-up and password buttons disabled.
 */
class ValidationUtilsTest {
    @Test
    fun `emails need a name, a domain and its extension, passwords 8 characters`() {
        // Each expected flag matches the email at the same position.
        assertEquals(
            listOf(true, true, false, false, false, false),
            listOf("jane.doe+bxt@example.co.uk", "a@b.io", "jane@example", "@example.com", "jane example@x.com", "").map(::isValidEmail)
        )
        assertEquals(listOf(true, false), listOf("12345678", "1234567").map(::isValidPassword))
    }
}
