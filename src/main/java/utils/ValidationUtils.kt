/*
 * Format checks for email addresses, by pattern, and for passwords, by length.
 */
package utils

fun isValidEmail(email: String): Boolean = Regex("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$").matches(email)

// At least 8 characters
fun isValidPassword(password: String): Boolean = password.length >= 8
