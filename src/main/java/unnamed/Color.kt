/*
 * Colour constants of the app and the dark Material 3 colour scheme built from them. Some names
 * are aliases rather than values of their own, so changing the base value changes the alias too.
 */
package unnamed

import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

val white = Color(0xFFFFFFFF)
val primary900 = Color(0xFF1E2B45)
val Primary300 = Color(0xFF5A6E96)
val background300 = Color(0xFF5B6372)
val background500 = Color(0xFF3B414D)
val background700 = Color(0xFF272C35)
val background900 = Color(0xFF16191E)
val textFieldBackground = Color(0xFF2F343E)
val dialogBackground = Color(0xFF272C35)
val green900 = Color(0xFF2E9E44)
val grey500 = Color(0xFF9E9E9E)
val red100 = Color(0xFFFFCDD2)
val red900 = Color(0xFFD32F2F)
val yellow100 = Color(0xFFFFF4CC)
val yellow900 = Color(0xFFFFB300)
val typography700 = Color(0xFFB8BDC7)
/**
 * An alias of white; delete below is likewise an alias of red900.
 */
val typography900 = white
val delete = red900

/**
 * Roles not set here keep darkColorScheme's defaults.
 */
val darkColorPalette = darkColorScheme(
    primary = yellow900,
    onPrimary = background900,
    secondary = yellow900,
    onSecondary = background900,
    background = background900,
    onBackground = typography900,
    surface = background700,
    onSurface = typography900,
    surfaceVariant = background500,
    onSurfaceVariant = typography700,
    error = red900,
    onError = white,
)
val purple900 = Color(0xFF7E57C2)
