/*
 * Draws the device connection flow from the view model's current step. ConnectRoute gets the view
 * model from Koin, collects its step and error flows, and shows each error as a snackbar.
 * ConnectScreen switches on the step's NetworkState to raise one dialog (Wi-Fi QR join, failure,
 * pairing code or transfer confirmation). Below it, a body shows progress, a done icon or the
 * screen for the connected OSD or camera, followed by an animated state label. User actions either
 * call back into the view model (tryConnect, retry, confirmCode, upload, connected) or leave the
 * flow through onDone with a Route.
 */
package ui.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.arcure.bxt5.config.client.BuildKonfig
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.back
import garsarel.composeapp.generated.resources.cancel
import garsarel.composeapp.generated.resources.connect_state_connecting
import garsarel.composeapp.generated.resources.connect_state_done
import garsarel.composeapp.generated.resources.connect_state_failed
import garsarel.composeapp.generated.resources.connect_state_identify
import garsarel.composeapp.generated.resources.connect_upload_done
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
import garsarel.composeapp.generated.resources.download_progress
import data.models.ConnectedObjectDevice
import data.models.HelloResponse
import models.WifiResultState
import navigation.Route
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import ui.components.Button
import ui.components.Dialog
import ui.components.SlideUpAnimation
import ui.connect.camera.CameraScreen
import ui.connect.osd.OSDScreen
import unnamed.isCompatibleWithWifiProvisioning
import utils.OpenDeviceFolder

@Composable
fun ConnectRoute(qrCode: String? = null, network: String? = null, password: String? = null, onDone: (Route) -> Unit = {}) {

    val viewModel = koinViewModel<ConnectViewModel>()

    // Both flows are collected with collectAsStateWithLifecycle, so they are read only while the
    // host lifecycle is at least STARTED, and each new value recomposes this route.
    val currentState = viewModel.currentStep.collectAsStateWithLifecycle().value
    // errorTarget holds a pair: first is an optional error message and second is a number shown
    // one-based in the snackbar as the retry count.
    val error = viewModel.errorTarget.collectAsStateWithLifecycle().value

    KeepScreenOn()

    // error management
    val snackState = remember { SnackbarHostState() }
    val errorMessage = error.first
    // The effect is keyed on the whole pair, so the same message with a new count restarts it and
    // shows again. For example, ("Timeout", 0) shows "Timeout, retrying... (1)".
    LaunchedEffect(error) {
        // A null message means no current error, and no snackbar is shown.
        if (errorMessage != null)
            snackState.showSnackbar(message = "$errorMessage, retrying... (${error.second + 1})", duration = SnackbarDuration.Short)
    }

    Scaffold(snackbarHost = { SnackbarHost(snackState) }) {
        ConnectScreen(viewModel = viewModel, currentStep = currentState, qrCode = qrCode, network = network, password = password) {
            onDone(it)
        }
    }

}

@Composable
fun ConnectScreen(viewModel: IConnectViewModel, currentStep: ConnectState, qrCode: String? = null, network: String? = null, password: String? = null, onDone: (Route) -> Unit = {}) {
    // Only the dialog for the current state is composed here; it sits on top of the Column body
    // drawn below.
    when(currentStep.state) {
        // When network and password are both non-empty they take precedence over qrCode and are
        // turned into a WPA Wi-Fi QR payload. For example, network "Lab" with password "pw1" gives
        // "WIFI:T:WPA;S:Lab;P:pw1;;".
        NetworkState.Connecting -> {
            // Manage QR code
            val newQrCode =
                if(network != null && password != null && password.isNotEmpty() && network.isNotEmpty())
                    "WIFI:T:WPA;S:$network;P:$password;;"
                else qrCode
            // With no QR payload (null or empty), the view model connects directly without joining
            // a Wi-Fi network first.
            if(newQrCode == null || newQrCode.isEmpty()) viewModel.tryConnect()
            else {
                ConnectWifiViaQRCode(newQrCode) {
                    // SUCCESS proceeds to connect, and ERROR reports the text, or an empty string
                    // when there is none. Any other result leaves the flow to Main.
                    when(it.result) {
                        WifiResultState.SUCCESS -> viewModel.tryConnect()
                        WifiResultState.ERROR ->  viewModel.error(it.error ?: "")
                        else -> { onDone(Route.Main) }
                    }
                }
            }
        }
        NetworkState.Failed -> {
            // The step's message is passed on only for the debug detail. Confirming calls retry,
            // and the other dialog actions navigate away.
            failedDialog(currentStep.message, onDone) { viewModel.retry() }
        }
        NetworkState.Connected -> {
            // The pairing code dialog shows only while the step is unconfirmed and connectedTo is
            // non-null. Confirming calls confirmCode, and cancel or close goes to Main.
            if(!currentStep.confirmed) currentStep.connectedTo?.let {
                displayDialogWithCode(it, { viewModel.confirmCode() }) { onDone(Route.Main) }
            }
        }
        NetworkState.Transferring -> {
            // Confirming starts the upload. Dismissing or closing returns the view
            // model to the connected step.
            displayTransferDialog({
                   viewModel.upload()
            }, {viewModel.connected()})
        }
        else -> {}
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {

        // The first matching branch wins: progress states, then Done, then a confirmed Connected
        // or Transferring step. Because of the last branch, the device screen stays visible behind
        // the transfer dialog.
        when {
            currentStep.state.withProgress ->
                displayProgress(currentStep.totalProgress, currentStep.progress, currentStep.totalFiles)
            currentStep.state == NetworkState.Done ->
                Icon(Icons.Default.CloudDone, contentDescription = stringResource(Res.string.connect_upload_done), modifier = Modifier.height(50.dp).width(50.dp).testTag("uploadDoneIcon"), tint = Color.Green)
            (currentStep.state == NetworkState.Connected || currentStep.state == NetworkState.Transferring) && currentStep.confirmed -> {
                // The screen depends on the device type. A null connectedTo or any other type
                // leaves the body empty.
                when (currentStep.connectedTo?.type) {
                    ConnectedObjectDevice.OSD -> {
                        // Finishing on the OSD screen routes to Default, while the camera screen
                        // below routes to Main.
                        OSDScreen(viewModel) {
                            onDone(Route.Default)
                        }
                    }

                    ConnectedObjectDevice.CAMERA -> {
                        // The camera screen gets the view model's cameraStep as its state. Every
                        // edit, area, firmware and template action is forwarded to the matching
                        // view model method.
                        CameraScreen(
                            currentState = viewModel.cameraStep,
                            updateCameraFirmware = { path, firmware -> viewModel.updateCameraFirmware(path, firmware) },
                            saveConfiguration = { viewModel.saveConfiguration(it) },
                            sendFeedback = viewModel::sendFeedback,
                            resetCamera = { viewModel.resetCamera() },
                            updateGlobalSettings = { viewModel.updateGlobalSettings(it) },
                            updateAlarmSettings = { viewModel.updateAlarmSettings(it) },
                            updateCamera = { viewModel.updateCamera(it) },
                            updateOverscan = viewModel::updateOverscan,
                            addArea = viewModel::addArea,
                            updateArea = { viewModel.updateArea(it) },
                            deleteArea = {
                                viewModel.deleteArea(it)
                            },
                            useTemplateForTheCurrentConnectedCamera = { viewModel.useTemplateForTheCurrentConnectedCamera(it) },
                            onDone = { onDone(Route.Main) }
                        )
                    }
                    else -> {

                    }
                }
            }
            else -> {}
        }

        Spacer(modifier = Modifier.padding(16.dp))

        // The label area animates on each state change, and the lambda receives the state being
        // shown.
        SlideUpAnimation(currentStep.state) {
            // In Done the label is replaced by a Back button and the device folder opener. Other
            // states show their text, or a single space so the area keeps its height.
            if(it != NetworkState.Done) {
                when (it) {
                    NetworkState.Connecting -> Text(stringResource(Res.string.connect_state_connecting))
                    NetworkState.Identify -> Text(stringResource(Res.string.connect_state_identify))
                    NetworkState.Failed -> Text(stringResource(Res.string.connect_state_failed))
                    NetworkState.Done -> Text(stringResource(Res.string.connect_state_done))
                    else -> Text(" ")
                }
            } else {
                Column (modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Back calls connected, which returns the flow to the connected step and so
                    // back to the device screen.
                    Button(modifier = Modifier.fillMaxWidth().testTag("goToConnectState"), onClick = { viewModel.connected() }, text = stringResource(Res.string.back))
                    Spacer(modifier = Modifier.padding(16.dp))
                    OpenDeviceFolder()
                }
            }
        }

    }
}

/**
 * Chooses between an indeterminate spinner and progress bars. A null currentProgress shows an
 * untagged spinner, and the default totalFiles of -1 shows a tagged spinner. Otherwise an overall
 * bar and a per-file indicator are shown.
 */
@Composable
fun displayProgress(totalProgress: Float?, currentProgress: Float?, totalFiles:Int = -1) {
    when {
        currentProgress == null ->
            CircularProgressIndicator()
        totalFiles == -1 ->
            CircularProgressIndicator(modifier = Modifier.testTag("progressIndicator"))
        else -> {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The overall bar and file count appear only when totalProgress is non-null.
                totalProgress?.let {
                    LinearProgressIndicator(
                        progress = { it },
                        modifier = Modifier.fillMaxWidth(0.8f),
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // The finished-file count is the overall fraction times totalFiles, truncated
                    // by toInt. For example, 0.6 with 4 files passes 2 and 4 to the string.
                    Text(text = stringResource(Res.string.download_progress, (it * totalFiles).toInt(), totalFiles), modifier = Modifier.testTag("progressText"))
                }
                Spacer(modifier = Modifier.height(16.dp))
                // A negative currentProgress stands for unknown per-file progress and shows a
                // spinner instead of a bar.
                if(currentProgress >= 0) {
                    LinearProgressIndicator(
                        progress = { currentProgress },
                        modifier = Modifier.testTag("progressIndicator")
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // The fraction is shown as a truncated percentage, so 0.375 displays "37%".
                    Text(text = "${(currentProgress * 100).toInt()}%", modifier = Modifier.testTag("progressText"))
                } else {
                    CircularProgressIndicator(modifier = Modifier.testTag("progressIndicator"))
                }
            }
        }
    }
}

/**
 * Dismissing and closing both run the same dismiss callback; only confirming runs validation.
 */
@Composable
fun displayTransferDialog(validation: () -> Unit, dismiss: () -> Unit)= Dialog(
    modifier = Modifier.testTag("transferDialog"),
    title = stringResource(Res.string.dialog_connected_title),
    content = stringResource(Res.string.dialog_connected_content),
    confirmText = stringResource(Res.string.dialog_connected_confirm),
    onDismiss = { dismiss() },
    onConfirm = { validation() },
    onClose = { dismiss() }
)

/**
 * Shows the code from the device's HelloResponse so the user can check it before confirming.
 * Dismiss and close both run cancel.
 */
@Composable
fun displayDialogWithCode(helloResponse: HelloResponse, checked: () -> Unit, cancel: () -> Unit) = Dialog(
    modifier = Modifier.testTag("codeDialog"),
    title = stringResource(Res.string.dialog_code_title),
    content = stringResource(Res.string.dialog_code_content),
    confirmText = stringResource(Res.string.dialog_code_confirm),
    cancelText = stringResource(Res.string.dialog_code_cancel),
    onDismiss = { cancel() },
    onConfirm = { checked() },
    onClose = { cancel() },
    code = helloResponse.code
)

@Composable
fun failedDialog(message: String, onDone: (Route) -> Unit, retry: () -> Unit) {
    // Debug builds append the raw message after two newlines. Release builds, or an empty message,
    // pass an empty string into the content resource.
    val debugDetail = if(BuildKonfig.IS_DEBUG) { if(message.isNotEmpty()) "\n\n${message}" else "" } else ""
    // When Wi-Fi provisioning is available, dismissing goes back to scanning and uses its own
    // label; otherwise it returns to Main. Closing always goes to Default.
    Dialog(
        modifier = Modifier.testTag("failedDialog"),
        title = stringResource(Res.string.dialog_network_error_title),
        content = stringResource(Res.string.dialog_network_error_content, debugDetail),
        confirmText = stringResource(Res.string.dialog_network_error_confirm),
        cancelText = if(isCompatibleWithWifiProvisioning()) stringResource(Res.string.dialog_network_error_cancel) else stringResource(Res.string.cancel),
        onDismiss = { if(isCompatibleWithWifiProvisioning()) onDone(Route.Scan) else onDone(Route.Main) },
        onConfirm = { retry() },
        onClose = { onDone(Route.Default) }
    )
}
