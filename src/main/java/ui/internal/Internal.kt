/*
 * Builds a debug screen that lists navigation routes and previews shared UI components.
 * InternalScreen keeps one piece of state, the dialog currently shown. The buttons set that state,
 * and every dialog's callbacks reset it to null. The when block turns that state into the matching
 * dialog. Route rows pass a route path to the target callback and leave the navigation itself to
 * the caller, while randomCode supplies the emoji string shown in the code dialog.
 */
package ui.internal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.dialog_code_cancel
import garsarel.composeapp.generated.resources.dialog_code_confirm
import garsarel.composeapp.generated.resources.dialog_code_content
import garsarel.composeapp.generated.resources.dialog_code_title
import garsarel.composeapp.generated.resources.dialog_connected_confirm
import garsarel.composeapp.generated.resources.dialog_connected_content
import garsarel.composeapp.generated.resources.dialog_connected_title
import garsarel.composeapp.generated.resources.dialog_network_error_cancel
import garsarel.composeapp.generated.resources.dialog_network_error_confirm
import garsarel.composeapp.generated.resources.dialog_network_error_content
import garsarel.composeapp.generated.resources.dialog_network_error_title
import navigation.Route
import org.jetbrains.compose.resources.stringResource
import ui.components.ActionableListItem
import ui.components.BxOutlinedTextField
import ui.components.Dialog

@Composable
fun InternalRoute(target: (String) -> Unit = {}) {
    InternalScreen(target)
}

@Composable
fun InternalScreen(target: (String) -> Unit) {
    // Null means no dialog is shown; any other value shows exactly one dialog, chosen by the when
    // below.
    var displayedDialog by remember { mutableStateOf<DialogType?>(null) }

    /* Shared components showcase */
    when (displayedDialog) {
        // The remember sits inside this branch, so closing the dialog drops the stored code and
        // opening it again draws a new one.
        DialogType.CODE -> {
            // Remembered, so the code drawn when the dialog opens stays while it is shown.
            val code = remember { randomCode(6) }

            // Dismiss, confirm and close all clear the state, so each of them closes the dialog
            // and none does anything else.
            Dialog(
                title = stringResource(Res.string.dialog_code_title),
                content = stringResource(Res.string.dialog_code_content),
                confirmText = stringResource(Res.string.dialog_code_confirm),
                cancelText = stringResource(Res.string.dialog_code_cancel),
                code = code,
                onDismiss = { displayedDialog = null },
                onConfirm = { displayedDialog = null },
                onClose = { displayedDialog = null }
            )
        }
        // No cancelText is passed here, unlike the code and network error dialogs.
        DialogType.CONNECTED -> {
            Dialog(
                title = stringResource(Res.string.dialog_connected_title),
                content = stringResource(Res.string.dialog_connected_content),
                confirmText = stringResource(Res.string.dialog_connected_confirm),
                onDismiss = { displayedDialog = null },
                onConfirm = { displayedDialog = null },
                onClose = { displayedDialog = null }
            )
        }
        DialogType.NETWORK_ERROR -> {
            Dialog(
                title = stringResource(Res.string.dialog_network_error_title),
                content = stringResource(Res.string.dialog_network_error_content, "\n\n(TEST)"),
                confirmText = stringResource(Res.string.dialog_network_error_confirm),
                cancelText = stringResource(Res.string.dialog_network_error_cancel),
                onDismiss = { displayedDialog = null },
                onConfirm = { displayedDialog = null },
                onClose = { displayedDialog = null }
            )
        }
        else -> {}
    }

    Column(modifier = Modifier
        .padding(horizontal = 16.dp)
        .verticalScroll(rememberScrollState())
    ) {
        // Every Route entry except Internal and Default gets a row, so a newly added route appears
        // here without further changes, labelled with its name and path.
        Route.entries
            .filter { it !=  Route.Internal && it !=  Route.Default }
            .forEach { route ->
                ActionableListItem(
                    title = route.name + " => " + route.path,
                    iconStart = Icons.Default.Videocam,
                    enabled = true,
                    onClick = { target(route.path) },
                )
            }

        BxOutlinedTextField(
            value = "",
            onValueChange = {},
            label = { Text("BxOutlinedTextField")}
        )

        // Each DialogType entry gets a label and a button that sets the state read by the when
        // above. A new enum entry would get a button but fall into the else branch and show
        // nothing until it has its own case.
        DialogType.entries.forEach { dialogType ->
            Column {
                Text(dialogType.name)
                Button(onClick = { displayedDialog = dialogType }) {
                    Text("Show ${dialogType.name}")
                }
            }
        }
    }
}

/**
 * Each position is picked from the list on its own, so repeats are allowed. A size of 0 or below
 * gives an empty string, because the range 1..size is then empty. With 14 choices and size 6 there
 * are 14^6 = 7,529,536 possible codes. Each entry is a surrogate pair, so the result is 2 × size
 * chars long.
 */
fun randomCode(size: Int): String {
    val allowedChars = listOf(
        "\uD83C\uDF4E", // apple
        "\uD83C\uDF50", // pear
        "\uD83C\uDF4A", // tangerine
        "\uD83C\uDF4B", // lemon
        "\uD83C\uDF4C", // banana
        "\uD83C\uDF49", // watermelon
        "\uD83C\uDF47", // grapes
        "\uD83C\uDF53", // strawberry
        "\uD83C\uDF48", // melon
        "\uD83C\uDF52", // cherries
        "\uD83C\uDF51", // peach
        "\uD83C\uDF4D", // pineapple

        "\uD83D\uDC4D", // thumbs up
        "\uD83D\uDC4C", // ok hand
    )

    return (1..size)
        .map { allowedChars.random() }
        .joinToString("")
}

enum class DialogType {
    CODE,
    CONNECTED,
    NETWORK_ERROR,
}
