/*
 * Compose screens for listing, cloning and editing templates, all driven by a TemplateViewModel
 * obtained through Koin. TemplatesRoute collects the view model's list state, triggers a load
 * once, and passes the state and view-model callbacks to the stateless TemplatesScreen, which
 * renders each entry through TemplatesItem and ChipProperty. TemplatesEditRoute collects the
 * separate detailState, loads one template by id, and layers share-code, error and saving dialogs
 * over a CameraScreen running in TEMPLATE mode. Callbacks that navigate back after view-model work
 * go through runOnMainThread.
 */
package ui.template

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.add
import garsarel.composeapp.generated.resources.share_code_title
import garsarel.composeapp.generated.resources.share_code_content
import garsarel.composeapp.generated.resources.share
import garsarel.composeapp.generated.resources.error
import garsarel.composeapp.generated.resources.internet_is_required
import garsarel.composeapp.generated.resources.ok
import garsarel.composeapp.generated.resources.clone_template_title
import garsarel.composeapp.generated.resources.clone_template_content
import garsarel.composeapp.generated.resources.clone_template_confirm
import garsarel.composeapp.generated.resources.clone_template_cancel
import garsarel.composeapp.generated.resources.an_error_occurred
import garsarel.composeapp.generated.resources.invalid_share_code
import garsarel.composeapp.generated.resources.template_description
import garsarel.composeapp.generated.resources.template_chip_all
import garsarel.composeapp.generated.resources.template_chip_company
import garsarel.composeapp.generated.resources.template_chip_mine
import data.models.BearerInformations
import data.models.configuration.TemplateConfiguration
import ui.components.ActionableListItem
import ui.components.BxtSnackbarHost
import ui.components.Button
import ui.components.Dialog
import ui.components.OutlinedButton
import ui.components.openShareModal
import ui.connect.camera.CameraScreen
import ui.connect.camera.WorkingMode
import utils.runOnMainThread

@Composable
fun TemplatesRoute(
    onTemplateSelected: (String) -> Unit,
    onAddTemplate: () -> Unit
) {
    // Both routes call koinViewModel here, but this one reads only the list-side state, templates,
    // loading flag, bearer information and error.
    val viewModel: TemplateViewModel = koinViewModel()
    val state = viewModel.state.collectAsStateWithLifecycle()

    // The constant key makes this block run once when the route enters composition, not on every
    // recomposition; resetError is called before getTemplates so the two steps always run in that
    // order.
    LaunchedEffect(true) {
        viewModel.resetError()
        viewModel.getTemplates()
    }
    TemplatesScreen(
        templates = state.value.templates,
        isLoading = state.value.isLoading,
        connectedInformations = state.value.bearerInformations,
        onTemplateSelected = onTemplateSelected,
        onAddTemplate = onAddTemplate,
        onDelete = remember(viewModel) { { id -> viewModel.deleteTemplate(id) } },
        onClone = remember(viewModel) { { shareCode -> viewModel.requestCloneTemplate(shareCode) } },
        errorMessage = state.value.error
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TemplatesEditRoute(
    templateId: String,
    onBack: () -> Unit
) {
    val viewModel: TemplateViewModel = koinViewModel()
    val state = viewModel.detailState.collectAsStateWithLifecycle()
    // This flow is not remembered, so each recomposition builds a new MutableStateFlow seeded with
    // the current state.value.camera, and CameraScreen receives a flow holding the latest camera
    // value.
    val cameraState = MutableStateFlow(state.value.camera)

    // One-shot flag set by the share dialog's confirm button and cleared in the same composition
    // that opens the native share modal.
    var openNativeShare by remember { mutableStateOf(false) }

    LaunchedEffect(true) {
        // The callback is wrapped in runOnMainThread so navigation back runs on the main thread
        // whatever thread loadTemplate invokes it from.
        viewModel.loadTemplate(templateId) {
            runOnMainThread(onBack)
        }
    }

    // The flag is reset right after openShareModal is called, so one confirm requests the share
    // sheet once rather than on every later recomposition.
    if (openNativeShare) {
        openShareModal(
            stringResource(Res.string.share_code_title),
            "",
            state.value.sharingCode,
            {}
        )
        openNativeShare = false
    }

    // The dialog shows while a code is being generated (loading is true and the code may be empty)
    // and stays up while sharingCode is non-empty; close and dismiss both call
    // resetGenerateSharingCode, and the dialog hides only when generateSharingCode is false and
    // sharingCode is empty.
    if (state.value.generateSharingCode || state.value.sharingCode != "") {
        Dialog(
            title = stringResource(Res.string.share_code_title),
            content = stringResource(Res.string.share_code_content),
            confirmText = stringResource(Res.string.share),
            loading = state.value.generateSharingCode,
            code = state.value.sharingCode,
            onConfirm = remember { { openNativeShare = true } },
            onClose = remember(viewModel) { { viewModel.resetGenerateSharingCode() } },
            onDismiss = remember(viewModel) { { viewModel.resetGenerateSharingCode() } }
        )
    }

    // Any non-null, non-empty error shows the same internet-required message, and the error text
    // itself is not displayed; all three exits call resetErrorDetail.
    if (state.value.error.isNullOrEmpty().not()) {
        Dialog(
            title = stringResource(Res.string.error),
            content = stringResource(Res.string.internet_is_required),
            confirmText = stringResource(Res.string.ok),
            onConfirm = remember(viewModel) { { viewModel.resetErrorDetail() } },
            onClose = remember(viewModel) { { viewModel.resetErrorDetail() } },
            onDismiss = remember(viewModel) { { viewModel.resetErrorDetail() } }
        )
    }

    // onDismissRequest does nothing, so the user cannot dismiss this spinner; it goes away only
    // when saving becomes false.
    if (state.value.saving) {
        BasicAlertDialog(
            onDismissRequest = { },
            content = {
                CircularProgressIndicator()
            }
        )
    }

    // CameraScreen seeds the name and sharing on first composition, so it waits for the template.
    if (state.value.templateId != templateId) {
        // For example, if detailState still holds template "a" from an earlier visit while
        // templateId is "b", this spinner shows until loadTemplate fills in "b".
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator()
        }
    } else {
        CameraScreen(
            currentState = cameraState,
            workingMode = WorkingMode.TEMPLATE,
            templateId = state.value.templateId,
            templateName = state.value.templateName,
            setName = remember(viewModel) { { name -> viewModel.setName(name) } },
            isCompanyShared = state.value.companyShared,
            isSystemTemplate = state.value.isSystemTemplate,
            updateCompanyShared = if (state.value.canShareTemplateWithCompany) {
                // A method reference to setCompanyShared is passed only when
                // canShareTemplateWithCompany is true.
                remember(viewModel) { viewModel::setCompanyShared }
            } else {
                // Without the permission, CameraScreen receives null here instead of a setter.
                null
            },
            saveConfiguration = remember(viewModel, onBack) { { viewModel.saveTemplate { runOnMainThread(onBack) } } },
            updateGlobalSettings = remember(viewModel) { viewModel::updateGlobalSettings },
            updateAlarmSettings = remember(viewModel) { viewModel::updateAlarmSettings },
            updateCamera = remember(viewModel) { viewModel::updateCamera },
            updateOverscan = remember(viewModel) { viewModel::updateOverscan },
            addArea = remember(viewModel) { viewModel::addArea },
            updateArea = remember(viewModel) { viewModel::updateArea },
            deleteArea = remember(viewModel) { viewModel::deleteArea },
            onShare = remember(
                viewModel,
                state
            ) { {
                // state is the State holder, not its value, so this remembered lambda reads
                // state.value at click time and requests a code for the template that is currently
                // loaded.
                viewModel.requestGenerateCodeForTemplate(state.value.templateId)
            } },
            onDone = onBack
        )
    }
}

@Composable
fun TemplatesScreen(
    templates: List<TemplateConfiguration>,
    isLoading: Boolean,
    connectedInformations: BearerInformations? = null,
    onTemplateSelected: (id: String) -> Unit,
    onAddTemplate: () -> Unit,
    onDelete: (id: String) -> Unit,
    onClone: (id: String) -> Unit,
    errorMessage: String? = null
) {
    // The clone dialog's visibility lives only in this composable; the view model is never told
    // the dialog is open.
    var showShareCodeDialog by remember { mutableStateOf(false) }
    // Remembered so the same host, and any snackbar it is showing, survives recompositions.
    val snackbarHostState = remember { SnackbarHostState() }

    if (showShareCodeDialog) {
        // The code field starts empty, is editable, and accepts at most 6 characters.
        Dialog(
            title = stringResource(Res.string.clone_template_title),
            content = stringResource(Res.string.clone_template_content),
            confirmText = stringResource(Res.string.clone_template_confirm),
            cancelText = stringResource(Res.string.clone_template_cancel),
            code = "",
            editable = true,
            codeMaxLength = 6,
            onClose = remember { { showShareCodeDialog = false } },
            onConfirm = remember(onClone) {
                {
                    // The dialog closes before onClone is called, so it is hidden even when the
                    // code is null.
                    showShareCodeDialog = false
                    // A null code means nothing was entered, so no clone is requested.
                    if (it != null) {
                        onClone(it)
                    }
                }
            },
            onDismiss = remember { { showShareCodeDialog = false } }
        )
    }

    if (errorMessage != null) {
        // Only the two known error keys map to localized text; any other key becomes an empty
        // string, which is still passed to showSnackbar.
        val errorMessageString = when (errorMessage) {
            "invalid_share_code" -> stringResource(Res.string.invalid_share_code)
            "an_error_occurred" -> stringResource(Res.string.an_error_occurred)
            else -> ""
        }

        // Keying on the resolved text means recomposition with the same error does not show the
        // snackbar again, while a different message restarts the effect and shows the new text.
        LaunchedEffect(snackbarHostState, errorMessageString) {
            snackbarHostState.showSnackbar(errorMessageString)
        }
    }

    Scaffold(
        snackbarHost = { BxtSnackbarHost(hostState = snackbarHostState) }
    ) { innerPadding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
        ) {
            Text(stringResource(Res.string.template_description))
            Spacer(Modifier.padding(top = 16.dp))
            // While loading, the list and both buttons are left out entirely; the "loading" tag
            // lets tests find the spinner.
            if (isLoading) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .testTag("loading"),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator()
                }
            } else {
                // weight(1f) gives the list all remaining height, which keeps the button row at
                // the bottom of the column.
                LazyColumn(Modifier.weight(1f)) {
                    items(templates) { template ->
                        TemplatesItem(
                            template,
                            connectedInformations,
                            onDelete,
                            onTemplateSelected
                        )
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Both buttons take weight(1f), so they split the row's width equally around
                    // the 8dp spacer.
                    OutlinedButton(
                        modifier = Modifier.weight(1f).testTag("cloneButton"),
                        onClick = {
                            showShareCodeDialog = true
                        },
                        content = { Text(stringResource(Res.string.clone_template_title)) }
                    )

                    Spacer(modifier = Modifier.padding(8.dp))

                    Button(
                        modifier = Modifier.weight(1f).testTag("addButton"),
                        onClick = onAddTemplate,
                        content = { Text(stringResource(Res.string.add)) }
                    )
                }
            }
        }
    }
}

@Composable
fun TemplatesItem(
    item: TemplateConfiguration,
    connectedInformations: BearerInformations?,
    onDelete: (id: String) -> Unit,
    onTemplateSelected: (id: String) -> Unit,
) {
    // Tags are built from the template id, so each row gets its own tag, for example
    // "template_42".
    ActionableListItem(
        modifier = Modifier.testTag("template_${item.id}"),
        title = item.name,
        chip = connectedInformations?.let { ChipProperty(item, it) },
        onDelete = item.takeIf { it.canBeDeleted(connectedInformations?.claims?.userId) }?.let {
            // The delete callback exists only when canBeDeleted passes for the current user id,
            // which is null when there is no bearer information; otherwise onDelete is null.
            remember(onDelete, it) { { onDelete(it.id) } }
        },
        onClick = remember(onTemplateSelected, item) { { onTemplateSelected(item.id) } }
    )
}

@Composable
fun ChipProperty(
    template: TemplateConfiguration,
    connected: BearerInformations
) = when {
    // Branches are checked in order: a system template is labelled "all" even if it is also
    // company-shared, and a company-shared template is labelled "company" even if it belongs to
    // the user.
    template.systemConfiguration -> stringResource(Res.string.template_chip_all)
    template.isCompanyShared && !template.systemConfiguration -> stringResource(
        Res.string.template_chip_company
    )

    // The "mine" chip applies only to templates that are neither system nor company-shared; every
    // other case returns null, and no chip text is passed.
    template.isMine(connected.claims.userId) -> stringResource(Res.string.template_chip_mine)
    else -> null
}
