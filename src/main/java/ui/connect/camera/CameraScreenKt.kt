package ui.connect.camera

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.BottomSheetScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.mohamedrejeb.calf.io.KmpFile
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.area_close
import garsarel.composeapp.generated.resources.area_far
import data.models.Feedback
import data.models.camera.Area
import data.models.camera.Camera
import data.models.camera.CameraSettingsApp
import kotlin.reflect.KFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import navigation.Route
import org.jetbrains.compose.resources.stringResource
import ui.connect.CameraState
import ui.connect.camera.screens.CameraMainActions
import ui.connect.camera.screens.SelectedMode
import utils.replaceBy

fun confirmBackExitValidate(onValidate: () -> Unit, text: String) {
    onValidate()
}

fun dismissUpdateCameraDialog(
    showUpdateCameraDialog: MutableState<Boolean>,
    updateResult: MutableState<Boolean?>,
    text: String
) {
    // Resetting the result to null means no result has been reported yet, so the next dialog does
    // not open showing the previous outcome.
    showUpdateCameraDialog.value = false
    updateResult.value = null
}

fun reportUpdateResult(updateResult: MutableState<Boolean?>, value: Boolean) {
    updateResult.value = value
}

fun firmwareSelected(
    updateCameraFirmware: ((KmpFile, (Boolean) -> Unit) -> Unit)?,
    updateResult: MutableState<Boolean?>,
    file: KmpFile
) {
    // With no update callback, updateResult keeps whatever value it had.
    updateCameraFirmware?.invoke(file) { result ->
        reportUpdateResult(updateResult, result)
    }
}

fun nextActionsAfterStep(
    scope: CoroutineScope,
    onDone: (() -> Unit)?,
    currentStep: State<CameraState>,
    scaffoldBottomSheetType: MutableState<*>,
    scaffoldState: BottomSheetScaffoldState
) {
    when {
        // When feedback is required, only the feedback sheet is opened here and onDone is not
        // called. Otherwise onDone runs at once, or nothing happens if it is null.
        currentStep.value.globalSettings.requiredFeedbackAtEnd -> scope.launch {
            nextFeedbackSheet(
                scaffoldBottomSheetType,
                scaffoldState
            )
        }

        else -> onDone?.invoke()
    }
}

fun feedbackSubmitted(
    scope: CoroutineScope,
    sendFeedback: KFunction<*>,
    onDone: (() -> Unit)?,
    feedback: Feedback
) {
    // This function returns immediately; sending and the onDone call happen inside the launched
    // coroutine.
    scope.launch {
        sendFeedbackAndFinish(
            sendFeedback,
            feedback,
            onDone = onDone
        )
    }
}

fun templateSelected(
    useTemplateForTheCurrentConnectedCamera: ((CameraState) -> Unit)?,
    scope: CoroutineScope,
    scaffoldState: BottomSheetScaffoldState,
    state: CameraState
) {
    useTemplateForTheCurrentConnectedCamera?.invoke(state)
    // The template is applied first. The collapse is launched in scope, so this function returns
    // before the sheet has collapsed.
    scope.launch { collapseScaffoldSheet(scaffoldState) }
}

fun nameChanged(setName: ((String) -> Unit)?, text: String) {
    setName?.invoke(text)
}

fun areaDeleted(deleteArea: ((Area) -> Unit)?, area: Area) {
    deleteArea?.invoke(area)
}

fun areaOpened(navigator: NavHostController, area: Area) {
    navigator.navigate(goToAreaSettings(area.id))
}

fun firstFilePicked(
    updateGlobalSettings: ((CameraSettingsApp) -> Unit)?,
    currentStep: State<CameraState>,
    files: List<KmpFile>
) {
    // An empty pick leaves the settings untouched. With several files, only the first one is used.
    val file = files.firstOrNull() ?: return
    updateGlobalSettings?.invoke(
        currentStep.value.globalSettings.let { settings ->
            // The picked file goes into the fourth property; the others keep their current values.
            settings.copy(
                settings.component1(),
                settings.component2(),
                settings.component3(),
                file.toString()
            )
        }
    )
}

fun nextStepAfterFiles(
    saveConfiguration: ((CameraSettingsApp) -> Unit)?,
    navigator: NavHostController,
    scope: CoroutineScope,
    onDone: (() -> Unit)?,
    currentStep: State<CameraState>,
    scaffoldBottomSheetType: MutableState<*>,
    scaffoldState: BottomSheetScaffoldState,
    showUpdateCameraDialog: MutableState<Boolean>,
    showFeedWindow: MutableState<Boolean>,
    nextStep: NextStep
) {
    // This takes the same path as the next-step handler in cameraMainContent.
    onNextActions(
        saveConfiguration,
        navigator,
        scope,
        onDone,
        currentStep,
        scaffoldBottomSheetType,
        scaffoldState,
        showUpdateCameraDialog,
        showFeedWindow,
        nextStep
    )
}

fun globalSettingsChanged(
    updateGlobalSettings: ((CameraSettingsApp) -> Unit)?,
    cameraSettingsApp: CameraSettingsApp
) {
    updateGlobalSettings?.invoke(cameraSettingsApp)
}

fun modeSelected(navigator: NavHostController, mode: SelectedMode) {
    // Every "{mode}" in the path is replaced with the mode's value; a value of 2 puts "2" there.
    navigator.navigate(
        Route.ConnectCameraAlarmsZoom.path.replace(
            "{mode}",
            mode.value.toString()
        )
    )
}

fun alarmSettingsChanged(updateAlarmSettings: ((Camera) -> Unit)?, camera: Camera) {
    updateAlarmSettings?.invoke(camera)
}

fun cameraChanged(updateCamera: ((Camera) -> Unit)?, camera: Camera) {
    updateCamera?.invoke(camera)
}

fun overscanChanged(
    updateOverscan: ((Int, Int, Int, Int) -> Unit)?,
    top: Int,
    bottom: Int,
    left: Int,
    right: Int
) {
    updateOverscan?.invoke(top, bottom, left, right)
}

fun areaUpdated(updateArea: ((Area?) -> Unit)?, area: Area?) {
    updateArea?.invoke(area)
}

fun areaIdSelected(navigator: NavHostController, areaId: String) {
    // Unlike areaOpened, this uses replaceBy with the area-settings route rather than a plain
    // navigate.
    navigator.replaceBy(goToAreaSettings(areaId), Route.ConnectCameraAreaSettings.path)
}

fun areaRemoved(
    deleteArea: ((Area) -> Unit)?,
    navigator: NavHostController,
    area: Area
) {
    // The area is deleted before leaving its screen. The pop happens even when deleteArea is null.
    deleteArea?.invoke(area)
    navigator.popBackStack()
}

fun areasNextStep(navigator: NavHostController, nextStep: NextStep) {
    // This always goes to the areas route, whatever nextStep holds.
    navigator.navigate(Route.ConnectCameraAreas.path)
}

@Composable
private fun cameraMainContent(
    workingMode: WorkingMode,
    templateName: String,
    setName: ((String) -> Unit)?,
    isCompanyShared: Boolean,
    isSystemTemplate: Boolean,
    updateCompanyShared: ((Boolean) -> Unit)?,
    deleteArea: ((Area) -> Unit)?,
    addArea: ((String, String, (Area) -> Unit) -> Unit)?,
    navigator: NavHostController,
    saveConfiguration: ((CameraSettingsApp) -> Unit)?,
    currentStep: State<CameraState>,
    scope: CoroutineScope,
    scaffoldState: BottomSheetScaffoldState,
    onDone: (() -> Unit)?,
    scaffoldBottomSheetType: MutableState<*>,
    showUpdateCameraDialog: MutableState<Boolean>,
    showFeedWindow: MutableState<Boolean>,
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // stringResource is @Composable, so both labels are read here; the addArea lambda below runs
    // outside composition and could not resolve them itself.
    val farLabel = stringResource(Res.string.area_far)
    val closeLabel = stringResource(Res.string.area_close)
    CameraMainActions(
        workingMode,
        templateName,
        setName = { setName?.invoke(it) },
        isCompanyShared,
        isSystemTemplate,
        updateCompanyShared = updateCompanyShared,
        currentStep.value.camera,
        currentStep.value.globalSettings,
        currentStep.value.checkedSteps,
        currentStep.value.areas,
        deleteArea = { area -> deleteArea?.invoke(area) },
        addArea = {
            addArea?.invoke(
                closeLabel,
                farLabel,
                { area -> navigator.navigate(goToAreaSettings(area.id)) }
            )
        }
    ) { nextStep ->
        onNextActions(
            saveConfiguration,
            navigator,
            scope,
            onDone,
            currentStep,
            scaffoldBottomSheetType,
            scaffoldState,
            showUpdateCameraDialog,
            showFeedWindow,
            nextStep
        )
    }
}
