package ui.connect.camera

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetScaffoldState
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import data.models.Feedback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import navigation.Route
import ui.connect.CameraState
import ui.connect.camera.components.FeedBackComponent
import ui.template.TemplatePickerBottomSheet
import utils.noRippleClickable
import kotlin.reflect.KFunction

// Dimmed overlay shown while the bottom sheet is expanded; tapping it closes the sheet.
@Composable
private fun AnimatedVisibilityScope.CameraScreenScrim(
    scope: CoroutineScope,
    scaffoldState: BottomSheetScaffoldState,
) {
    // Keyed on scope and scaffoldState so the same click handler is reused across recompositions
    // and only rebuilt when either changes.
    val onScrimClick = remember(scope, scaffoldState) {
        {
            // hideBottomSheet suspends until the sheet animation ends, so it runs in the caller's
            // scope instead of the click callback.
            scope.launch {
                scaffoldState.hideBottomSheet()
            }
            // Makes the lambda return Unit rather than the Job from launch, so it fits a () ->
            // Unit click handler.
            Unit
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .noRippleClickable(onScrimClick),
    )
}

@Composable
private fun ColumnScope.CameraScreenBottomSheet(
    scaffoldBottomSheetType: MutableState<CameraBottomSheetType>,
    onDone: (() -> Unit)?,
    scope: CoroutineScope,
    sendFeedback: KFunction<*>,
    useTemplateForTheCurrentConnectedCamera: (CameraState) -> Unit,
    scaffoldState: BottomSheetScaffoldState,
) {
    // Any type other than FEEDBACK falls through to the template picker.
    if (scaffoldBottomSheetType.value == CameraBottomSheetType.FEEDBACK) {
        // When onDone is null, submitting does nothing.
        val onSubmit = remember(onDone) { { onDone?.invoke() } }
        val onSendFeedback = remember(scope, sendFeedback, onDone) {
            { feedback: Feedback -> cameraScreenFeedbackLambda(scope, sendFeedback, onDone, feedback) }
        }
        FeedBackComponent(onSubmit,onSendFeedback)
    } else {
        val onSelectTemplate = remember(useTemplateForTheCurrentConnectedCamera, scope, scaffoldState) {
            { state: CameraState ->
                cameraScreenTemplateLambda(useTemplateForTheCurrentConnectedCamera, scope, scaffoldState, state)
            }
        }
        TemplatePickerBottomSheet(onSelectTemplate = onSelectTemplate)
    }
}

@Composable
private fun CameraScreenContent(
    navigator: NavHostController,
    currentStep: State<CameraState>,
    workingMode: WorkingMode,
    templateName: String,
    setName: (String) -> Unit,
    isCompanyShared: Boolean,
    isSystemTemplate: Boolean,
    updateCompanyShared: (Boolean) -> Unit,
    deleteArea: (String) -> Unit,
    addArea: (String, Resolution, OverscanBox) -> Unit,
    saveConfiguration: (String) -> Unit,
    scope: CoroutineScope,
    scaffoldState: BottomSheetScaffoldState,
    onDone: (() -> Unit)?,
    updateGlobalSettings: (GlobalSettings) -> Unit,
    resetCamera: () -> Unit,
    updateAlarmSettings: (AlarmSettings) -> Unit,
    updateCamera: (CameraDto) -> Unit,
    updateOverscan: (String, Int, Int, Int) -> Unit,
    updateArea: (String) -> Unit,
    scaffoldBottomSheetType: MutableState<CameraBottomSheetType>,
    showUpdateCameraDialog: MutableState<Boolean>,
    showFeedWindow: MutableState<Boolean>,
    paddingValues: PaddingValues,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues),
        contentAlignment = Alignment.TopStart,
    ) {
        // Every captured input is a key, so NavHost gets the same builder until one of them
        // changes. The three MutableState holders are passed through but are not keys, so only
        // their values are read later.
        val graphBuilder = remember(
            currentStep,
            workingMode,
            templateName,
            setName,
            isCompanyShared,
            isSystemTemplate,
            updateCompanyShared,
            deleteArea,
            addArea,
            navigator,
            saveConfiguration,
            scope,
            scaffoldState,
            onDone,
            updateGlobalSettings,
            resetCamera,
            updateAlarmSettings,
            updateCamera,
            updateOverscan,
            updateArea,
        ) {
            { builder: NavGraphBuilder ->
                cameraScreenGraph(
                    workingMode = workingMode,
                    templateName = templateName,
                    onTemplateNameChange = setName,
                    isCompanyShared = isCompanyShared,
                    isSystemTemplate = isSystemTemplate,
                    onCompanySharedChange = updateCompanyShared,
                    deleteArea = deleteArea,
                    addArea = addArea,
                    navController = navigator,
                    saveConfig = saveConfiguration,
                    currentStep = currentStep,
                    scope = scope,
                    scaffoldState = scaffoldState,
                    onDone = onDone,
                    scaffoldBottomSheetType = scaffoldBottomSheetType,
                    showUpdateCameraDialog = showUpdateCameraDialog,
                    showFeedWindow = showFeedWindow,
                    updateGlobalSettings = updateGlobalSettings,
                    resetCamera = resetCamera,
                    updateAlarmSettings = updateAlarmSettings,
                    updateCamera = updateCamera,
                    updateOverscan = updateOverscan,
                    updateArea = updateArea,
                    builder = builder,
                )
            }
        }
        // The graph always opens on the ConnectCamera route. The host receives its own navigator,
        // so back navigation stays inside this screen's graph.
        NavHost(
            navController = navigator,
            startDestination = Route.ConnectCamera.path,
            builder = graphBuilder,
        )
    }
    // Placed after the Box so the scrim draws above the navigation content. currentValue is the
    // settled sheet state, so the scrim shows only once the sheet has fully expanded, not while it
    // is being dragged.
    AnimatedVisibility(
        visible = scaffoldState.bottomSheetState.currentValue == SheetValue.Expanded,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        CameraScreenScrim(scope, scaffoldState)
    }
}

private fun currentStepValue(currentStep: State<CameraState>): CameraState = currentStep.value

private fun isRootValue(isRoot: MutableState<Boolean>): Boolean = isRoot.value
