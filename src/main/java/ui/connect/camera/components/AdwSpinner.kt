/*
 * Spinner tinted yellow900; the Box has no size of its own, so the caller's modifier decides the
 * space it centres in.
 */
package ui.connect.camera.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import unnamed.yellow900

// Indeterminate spinner centred in the given space.
@Composable
fun AdwSpinner(modifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = yellow900)
    }
}
