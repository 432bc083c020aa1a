/*
 * Wraps screen content in a Material 3 Scaffold with a padded, centered, vertically scrollable
 * column, and shows an error string on top of it. Known error codes become localized text; any
 * other text is shown unchanged. By default the error appears as a short snackbar. When withDialog
 * is true it appears in a Dialog instead, and all of that dialog's callbacks go to onClose.
 */
package ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.error
import garsarel.composeapp.generated.resources.ok
import garsarel.composeapp.generated.resources.signup_already_exist_error
import garsarel.composeapp.generated.resources.signup_generic_error

import org.jetbrains.compose.resources.stringResource

@Composable
fun ScaffoldWithMessage(
    errorMessage: String?,
    withDialog: Boolean = false,
    onClose: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // Remembered so the same host, and any snackbar it is showing, survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // Known error codes map to localized text; anything else is shown as is
    val translated = when (errorMessage) {
        "EMAIL_ALREADY_EXISTS" -> stringResource(Res.string.signup_already_exist_error)
        "ERROR" -> stringResource(Res.string.signup_generic_error)
        else -> errorMessage ?: ""
    }

    if (!withDialog) {
        // Keyed on errorMessage, so the same message arriving twice in a row is shown only once. A
        // new message cancels the running coroutine, which is suspended in showSnackbar.
        LaunchedEffect(errorMessage) {
            // A null or empty message shows nothing.
            if (errorMessage.isNullOrEmpty()) return@LaunchedEffect
            snackbarHostState.showSnackbar(
                message = translated,
                withDismissAction = false,
                duration = SnackbarDuration.Short
            )
        }
    }

    // The dialog is composed whenever a message is present, so it stays until the caller clears
    // errorMessage, typically in onClose.
    if (withDialog && (errorMessage != null) && errorMessage.isNotEmpty()) {
        Dialog(
            title = stringResource(Res.string.error),
            content = translated,
            confirmText = stringResource(Res.string.ok),
            onDismiss = onClose,
            onConfirm = { onClose() },
            onClose = onClose,
        )
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        content = {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp)
                    .verticalScroll(state = rememberScrollState()),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Runs in ColumnScope, so callers can use column modifiers such as align.
                content()
            }
        })
}
