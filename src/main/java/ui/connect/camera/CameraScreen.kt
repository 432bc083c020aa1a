package ui.connect.camera

import androidx.compose.runtime.Composable
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.confirm_exit_cancel
import garsarel.composeapp.generated.resources.confirm_exit_confirm
import garsarel.composeapp.generated.resources.confirm_exit_content
import garsarel.composeapp.generated.resources.confirm_exit_title
import navigation.Route
import org.jetbrains.compose.resources.stringResource
import ui.components.Dialog

// Builds the route to the settings of the given area.
fun goToAreaSettings(areaId: String): String =
    Route.ConnectCameraAreaSettings.path.replace("{areaId}", areaId)

/*-----------------------------------------------------------------
*       Confirmation dialog
*------------------------------------------------------------------*/
@Composable
fun confirmBackExit(onCancel: () -> Unit, onValidate: () -> Unit) {
    // A dismiss request is handled the same way as the cancel button, so onValidate runs only from
    // the confirm action. All four labels come from string resources and are resolved each time
    // this composes.
    Dialog(
        title = stringResource(Res.string.confirm_exit_title),
        textContent = stringResource(Res.string.confirm_exit_content),
        onConfirmText = stringResource(Res.string.confirm_exit_confirm),
        onCancelText = stringResource(Res.string.confirm_exit_cancel),
        onDismissRequest = onCancel,
        onConfirm = { onValidate() },
        onCancel = onCancel
    )
}
