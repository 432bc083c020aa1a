/*
 * Drives the whole connect flow for one device through three state flows that the screens observe.
 * tryConnect probes the network and identifies either an OSD box or a camera. For the box, upload
 * and the download methods move configuration files and videos while reporting progress into
 * currentStep, and failures turn it into Failed through error. For a camera, its configuration is
 * read into cameraStep and edited there by the area and settings methods. It is sent back only by
 * saveConfiguration, updateOverscan or the firmware upgrade, each of which logs failures instead
 * of throwing.
 */
package ui.connect

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mohamedrejeb.calf.io.KmpFile
import data.dao.CameraOperation
import data.dao.CameraUpdateOperation
import data.dao.HasuraOperation
import data.dao.LocalOperation
import data.dao.NetworkOperation
import data.dao.PersistOperation
import data.models.BackedUpBy
import data.models.ConnectedObjectDevice
import data.models.Downloadable
import data.models.Feedback
import data.models.HelloResponse
import data.models.LocalStorage
import data.models.UpdateTypes
import data.models.camera.AllCameraConfiguration
import data.models.camera.Area
import data.models.camera.Areas
import data.models.camera.Camera
import data.models.camera.CameraSettingsApp
import data.models.camera.OverscanValues
import io.github.aakira.napier.Napier
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import state.AppState
import unnamed.formatTargetEndpoint

/**
 * Coroutines run in viewModelScope, so work still running is cancelled when the view model is
 * cleared.
 */
class ConnectViewModel(
    private val networkOperation: NetworkOperation,
    private val localOperation: LocalOperation,
    private val cameraOperation: CameraOperation,
    private val hasuraOperation: HasuraOperation,
    private val cameraUpdateOperation: CameraUpdateOperation,
    private val appState: AppState,
    private val localStorage: LocalStorage,
    private val feedbackOperation: PersistOperation<Feedback>,
) : ViewModel(), IConnectViewModel {

    /**
     * tryConnect and error replace this state whole, dropping connectedTo, confirmed and progress;
     * the other methods copy it and change single fields.
     */
    override val currentStep = MutableStateFlow(ConnectState())
    /**
     * Camera edits only change this copy; nothing reaches the camera until saveConfiguration,
     * updateOverscan or a firmware upgrade.
     */
    override val cameraStep = MutableStateFlow(CameraState())
    /**
     * Filled by fetchVideoListToDownloads, which replaces the whole list each time.
     */
    override val videoFiles = MutableStateFlow<List<Downloadable>>(emptyList())

    // Message of the failure being retried and the number of retries before this one.
    val errorTarget = MutableStateFlow<Pair<String?, Int>>(null to 0)
    /**
     * Only retry changes this counter, and nothing here resets it.
     */
    private var retries = 0
    /**
     * Kept so tryConnect can tell a running attempt from a finished one.
     */
    private var connectJob: Job? = null

    /*-----------------------------------------------------------------
    *       Connection
    *------------------------------------------------------------------*/

    override fun tryConnect() {
        // The connect screen asks again on each recomposition while connecting.
        if (connectJob?.isActive == true) return
        // Trace: if no device answers on the network, the state ends in Failed with the first
        // message. If a device answers but cannot be identified, it ends in Failed with the
        // second. Otherwise Connected carries the HelloResponse.
        connectJob = viewModelScope.launch {
            currentStep.value = ConnectState(NetworkState.Connecting)
            // error returns Unit, so returning it both sets Failed and ends the coroutine.
            if (!networkOperation.checkConnectivity()) return@launch error("No device answered on this network")
            currentStep.value = ConnectState(NetworkState.Identify)
            val hello = identify() ?: return@launch error("The device could not be identified")
            currentStep.value = ConnectState(NetworkState.Connected, connectedTo = hello)
        }
    }

    // The OSD box answers its code as plain text; otherwise the camera is asked, and it counts
    // only once its configuration is read.
    private suspend fun identify(): HelloResponse? =
        networkOperation.getOSDCode(formatTargetEndpoint())?.let { HelloResponse(it, ConnectedObjectDevice.OSD) }
            ?: runCatching { cameraOperation.hello() }
                .onFailure { Napier.e("Camera did not answer", it) }
                .getOrNull()?.takeIf { fetchCameraConfiguration() }

    /**
     * A fresh ConnectState keeps only the state and message, so any earlier connectedTo or
     * progress is lost.
     */
    override fun error(message: String) {
        currentStep.value = ConnectState(NetworkState.Failed, message)
    }

    override fun retry() {
        // The message is read before tryConnect replaces the state with Connecting, and retries++
        // stores its old value: the first retry publishes (message, 0), the second (message, 1).
        errorTarget.value = currentStep.value.message to retries++
        tryConnect()
    }

    override fun confirmCode() {
        // Only the confirmation flag changes; the state and the device stay as they are.
        currentStep.update { it.copy(confirmed = true) }
    }

    override fun connected() {
        // Returns to the device screen, for example from Transferring or Done, keeping connectedTo
        // and the last progress.
        currentStep.update { it.copy(state = NetworkState.Connected) }
    }

    /*-----------------------------------------------------------------
    *       OSD box
    *------------------------------------------------------------------*/

    override fun setFilepathToUpload(item: KmpFile, updateTypes: UpdateTypes) {
        // The file's path and update type go into the shared AppState rather than into
        // currentStep.
        appState.filepathToUpload = item.file.path
        appState.updateType.value = updateTypes
        // Choosing a file goes straight to the Transferring step.
        confirmTransfer()
    }

    override fun confirmTransfer() {
        currentStep.update { it.copy(state = NetworkState.Transferring) }
    }

    override fun upload() {
        viewModelScope.launch {
            // One file is sent, so totalFiles stays 1 for the whole upload.
            currentStep.update { it.copy(state = NetworkState.Uploading, totalFiles = 1) }
            // A negative progress means an unknown size: -1 is shown as is while totalProgress is
            // clamped to 0, and 0.4 sets both to 0.4.
            val uploaded = networkOperation.uploadConfiguration(formatTargetEndpoint()) { progress ->
                currentStep.update { it.copy(progress = progress, totalProgress = maxOf(progress, 0f)) }
            }
            // A false result moves to Failed with a fixed message.
            if (uploaded) currentStep.update { it.copy(state = NetworkState.Done) }
            else error("The file could not be sent to the device")
        }
    }

    override fun requestDownloadConfiguration(folder: KmpFile?) {
        viewModelScope.launch {
            // Progress starts at -1, an unknown size, and totalProgress at 0 until the first
            // callback arrives.
            currentStep.update { it.copy(state = NetworkState.Downloading, progress = -1f, totalProgress = 0f, totalFiles = 1) }
            try {
                networkOperation.downloadConfiguration(formatTargetEndpoint(), folder) { progress ->
                    currentStep.update { it.copy(progress = progress, totalProgress = progress) }
                }
                currentStep.update { it.copy(state = NetworkState.Done) }
            } catch (e: Throwable) {
                Napier.e("Failed to download the configuration", e)
                // An exception without a message leads to Failed with an empty message.
                error(e.message ?: "")
            }
        }
    }

    override fun fetchVideoListToDownloads() {
        viewModelScope.launch {
            // The current user id, which may be null, goes with the request.
            videoFiles.value = networkOperation.videoToDownloads(formatTargetEndpoint(), currentUserId())
        }
    }

    override fun requestVideos(folder: KmpFile?, files: List<Downloadable>) {
        viewModelScope.launch {
            currentStep.update {
                // Example: three selected files set totalFiles to 3, while an empty list sets it
                // to -1, the value for an unknown count.
                it.copy(state = NetworkState.Downloading, progress = -1f, totalProgress = 0f, totalFiles = files.size.takeIf { size -> size > 0 } ?: -1)
            }
            try {
                // The videos are marked as backed up by the signed-in user.
                val backupBy = currentUserId()?.let { userId ->
                    BackedUpBy(hasuraOperation.getHasuraProfile()?.email ?: userId, userId)
                }
                // Here the callback reports the per-file progress and the overall progress
                // separately, unlike the single value of the configuration download.
                networkOperation.downloadVideos(formatTargetEndpoint(), folder, files, backupBy) { progress, totalProgress ->
                    currentStep.update { it.copy(progress = progress, totalProgress = totalProgress) }
                }
                currentStep.update { it.copy(state = NetworkState.Done) }
            } catch (e: Throwable) {
                Napier.e("Failed to download the videos", e)
                error(e.message ?: "")
            }
        }
    }

    /**
     * Null when there is no profile, no claims or no user id in the bearer token.
     */
    private fun currentUserId(): String? = hasuraOperation.getProfileFromBearer()?.claims?.userId

    /*-----------------------------------------------------------------
    *       Camera
    *------------------------------------------------------------------*/

    override suspend fun fetchCameraConfiguration(): Boolean = try {
        val configuration = cameraOperation.getConfiguration()
        // A fresh CameraState is built, so checked steps, progress and sending flags are reset.
        // Earlier unsaved edits are replaced by what the camera holds.
        cameraStep.value = CameraState(
            camera = configuration.camera,
            areas = configuration.areas,
            globalSettings = configuration.globalSettings,
            needUpdate = localOperation.isNewerFirmwareAvailable(configuration.camera.firmwareVersion)
        )
        // True tells identify and the other callers that cameraStep now mirrors the camera.
        true
    } catch (e: Throwable) {
        Napier.e("Failed to read the camera configuration", e)
        // The failure is logged and reported as false, so identify treats the camera as
        // unidentified.
        false
    }

    override fun markStepAsSeen(step: CameraStep) {
        // seen ignores steps already listed, so repeated edits don't grow checkedSteps.
        cameraStep.update { it.seen(step) }
    }

    override fun addArea(closeLabel: String, farLabel: String, onDone: (Area) -> Unit) {
        // The new area is computed from the current areas before it is appended, so a second add
        // after a close one yields a far area.
        val area = cameraStep.value.nextArea(closeLabel, farLabel)
        // Appended after the existing areas, keeping their order.
        cameraStep.update { it.copy(areas = Areas(it.areas.all() + area)) }
        markStepAsSeen(CameraStep.AREAS)
        // onDone gets the area that was added, with its fresh id.
        onDone(area)
    }

    override fun updateArea(changedArea: Area?) {
        // A null area is ignored without marking the step.
        val area = changedArea ?: return
        // Matched by id; an id not in the list leaves the areas as they are, though the step is
        // still marked as seen.
        cameraStep.update { state -> state.withArea(area) }
        markStepAsSeen(CameraStep.AREAS)
    }

    override fun deleteArea(area: Area) {
        // Unlike adding or updating, deleting doesn't mark the AREAS step.
        cameraStep.update { it.withoutArea(area) }
    }

    /**
     * Both this and updateAlarmSettings replace the whole camera; they differ only in which step
     * becomes checked.
     */
    override fun updateCamera(camera: Camera) {
        cameraStep.update { it.copy(camera = camera) }
        markStepAsSeen(CameraStep.SETTINGS)
    }

    override fun updateAlarmSettings(camera: Camera) {
        cameraStep.update { it.copy(camera = camera) }
        markStepAsSeen(CameraStep.ALARMS)
    }

    override fun updateGlobalSettings(settings: CameraSettingsApp) {
        // Changes to the global settings mark no step.
        cameraStep.update { state -> state.copy(globalSettings = settings) }
    }

    // The overscan goes to the camera at once, so the picture shows the new margins.
    override fun updateOverscan(top: Int, bottom: Int, left: Int, right: Int) {
        val overscan = OverscanValues(top, bottom, left, right)
        viewModelScope.launch {
            // sendingOverscan stays true for the whole send, on success or failure.
            cameraStep.update { it.copy(sendingOverscan = true) }
            val sent = try {
                // A thrown exception counts as not sent.
                cameraOperation.sendOverscan(overscan)
            } catch (e: Throwable) {
                Napier.e("Failed to send the overscan", e)
                false
            }
            cameraStep.update {
                // The stored overscan changes only when the camera accepted it, so cameraStep
                // keeps matching the camera's margins.
                if (sent) it.copy(camera = it.camera.copy(overscan = overscan), sendingOverscan = false)
                else it.copy(sendingOverscan = false)
            }
        }
    }

    // onDone runs only once the camera accepted the configuration.
    override fun saveConfiguration(onDone: () -> Unit) {
        viewModelScope.launch {
            cameraStep.update { it.copy(showProgressSending = true) }
            // The state is read after the flag is set, so edits made during the send are not part
            // of it.
            val state = cameraStep.value
            val saved = try {
                cameraOperation.sendConfiguration(AllCameraConfiguration(state.camera, state.areas, state.globalSettings))
            } catch (e: Throwable) {
                Napier.e("Failed to send the configuration", e)
                false
            }
            // The flag is cleared on both outcomes; on failure onDone is skipped and nothing else
            // reports it.
            cameraStep.update { it.copy(showProgressSending = false) }
            if (saved) onDone()
        }
    }

    override fun resetCamera() {
        viewModelScope.launch {
            try {
                cameraOperation.reset()
                // Reading back refreshes cameraStep with the camera's reset values. Its false
                // result on failure is ignored, and if reset throws, the read is skipped.
                fetchCameraConfiguration()
            } catch (e: Throwable) {
                Napier.e("Failed to reset the camera", e)
            }
        }
    }

    override fun updateCameraFirmware(file: KmpFile?, onDone: (Boolean) -> Unit) {
        // Without a file, onDone(false) runs at once and no coroutine starts.
        if (file == null) return onDone(false)
        viewModelScope.launch {
            val updated = try {
                // Each progress report goes straight into cameraStep for the screen to show.
                cameraUpdateOperation.startFirmwareUpgrade(file) { progress ->
                    cameraStep.update { it.copy(updateProgress = progress) }
                }
                true
            } catch (e: Throwable) {
                Napier.e("Failed to update the camera firmware", e)
                false
            }
            // Reset to 0 on both outcomes, so the screen stops showing the upload.
            cameraStep.update { it.copy(updateProgress = 0f) }
            // On success the configuration is read again before onDone, so needUpdate and the
            // firmware version reflect the new firmware.
            if (updated) fetchCameraConfiguration()
            onDone(updated)
        }
    }

    // The feedback is kept until the backend has it, so it is sent later when offline now.
    override suspend fun sendFeedback(feedback: Feedback) {
        feedbackOperation.add(feedback)
        // Suspends until processing returns, so the caller waits for the send attempt.
        hasuraOperation.processAwaitingFeedback()
    }

    // The template's settings replace the current ones; the camera keeps its own identity.
    override fun useTemplateForTheCurrentConnectedCamera(requestedTemplate: CameraState) {
        cameraStep.update {
            // Example: a template camera with serial A, applied to a connected camera with serial
            // B and firmware 2, keeps serial B and firmware 2. Every other camera field, the areas
            // and the global settings come from the template, while checkedSteps and the progress
            // fields stay.
            it.copy(
                camera = requestedTemplate.camera.copy(serial = it.camera.serial, firmwareVersion = it.camera.firmwareVersion),
                areas = requestedTemplate.areas,
                globalSettings = requestedTemplate.globalSettings
            )
        }
    }
}
