/*
 * Wraps composable content in a Material 3 theme that always uses the dark palette.
 */
package ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import unnamed.darkColorPalette

@Composable
fun GarsaRelTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorPalette) {
        content()
    }
}
