/*
 * Defines one snackbar look that snackbar hosts share, so every message has the same colours and
 * the same test tag.
 */
package ui.components

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag

import unnamed.background500

/**
 * Internal, so only this module can use it. The lambda is created once, together with the object.
 */
internal object BxtSnackBarHostComposables {
    /**
     * A single shared snackbar lambda: tagged "snackbar" for test lookup, drawn on background500
     * with white content regardless of the data's own styling.
     */
    val snackbar: @Composable (SnackbarData) -> Unit =
        @Composable { data: SnackbarData ->
            Snackbar(
                snackbarData = data,
                modifier = Modifier
                    .testTag(
                        tag = "snackbar"
                    ),
                containerColor = background500,
                contentColor = Color.White
            )
        }
}
