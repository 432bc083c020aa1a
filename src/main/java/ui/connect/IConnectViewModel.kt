package ui.connect

import com.mohamedrejeb.calf.io.KmpFile
import data.models.Downloadable
import data.models.Feedback
import data.models.UpdateTypes
import data.models.camera.Area
import data.models.camera.Camera
import data.models.camera.CameraSettingsApp
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Contract for the connect flow. The getters hand out MutableStateFlow, so any holder of this
 * interface can overwrite the step, camera state or video list directly, not only through the
 * actions. Most actions return Unit, so their outcome is visible only through those flows or the
 * onDone callbacks. Only sendFeedback and fetchCameraConfiguration suspend, and
 * fetchCameraConfiguration reports its result as a Boolean. requestDownloadConfiguration,
 * requestVideos and updateCameraFirmware accept a null KmpFile, so implementations must handle
 * that case. Defaults for the error message, the requestVideos file list and the onDone callbacks
 * let callers omit those arguments.
 */
interface IConnectViewModel {
    /**
     * Current Step for the connection.
     */
    val currentStep: MutableStateFlow<ConnectState>

    /**
     * Current State of the camera.
     */
    val cameraStep: MutableStateFlow<CameraState>

    /**
     * Update the current video files to the todownload files.
     */
    fun fetchVideoListToDownloads()

    /**
     * Current video files.
     */
    val videoFiles: MutableStateFlow<List<Downloadable>>


    /**
     * Action to start the connection process.
     */
    fun tryConnect()


    /**
     * Action to notify the flow that the connection has failed.
     */
    fun error(message: String = "")


    /**
     * Action to confirm the code.
     */
    fun confirmCode()


    /**
     * Action to retry the current session.
     */
    fun retry()


    /**
     * Upload to the camera the new content.
     */
    fun upload()


    /**
     * Confirm the deletion of the downloadable videos and notify the camera to restart.
     */
    fun confirmTransfer()


    /**
     * Notify the flow that the connection has been established.
     */
    fun connected()


    /**
     * Request to the bridge to start downloading the configuration and firmware.
     */
    fun requestDownloadConfiguration(folder: KmpFile?)


    /**
     * Local files to update in the camera.
     */
    fun setFilepathToUpload(item: KmpFile, updateTypes: UpdateTypes)


    /**
     * Ask to the bridge the list of videos.
     */
    fun requestVideos(folder: KmpFile?, files: List<Downloadable> = emptyList())


    /**
     * Action to confirm that the user has seen the camera step.
     */
    fun markStepAsSeen(step: CameraStep)


    /**
     * Action to add a new area.
     */
    fun addArea(
        closeLabel: String,
        farLabel: String,
        onDone: (Area) -> Unit = {})


    /**
     * Action to update the currently selected area.
     */
    fun updateArea(changedArea: Area?)


    /**
     * Action to delete the selected area.
     */
    fun deleteArea(area: Area)


    /**
     * Action to update the camera with some changes.
     */
    fun updateCamera(camera: Camera)


    /**
     * Mark the alarm settings of the currently selected camera as updated
     * and notify the flow that the update has been done.
     */
    fun updateAlarmSettings(camera: Camera)


    /**
     * Action to update the app settings.
     */
    fun updateGlobalSettings(settings: CameraSettingsApp)


    /**
     * Confirm the current configuration send to the camera and go back to the main flow.
     */
    fun saveConfiguration(onDone: () -> Unit = {})


    /**
     * Confirm that the current firmware version on the camera is correct and continue the connection process.
     */
    fun updateCameraFirmware(file: KmpFile?, onDone: (Boolean) -> Unit = {})


    /**
     * Send application feedback with the current logs.
     */
    suspend fun sendFeedback(feedback: Feedback)


    /**
     * Ask the camera for its current configuration.
     */
    suspend fun fetchCameraConfiguration(): Boolean


    /**
     * Action to update the currently selected camera configuration with the data coming
     * from the requested template.
     */
    fun useTemplateForTheCurrentConnectedCamera(requestedTemplate: CameraState)


    /**
     * Action to update the overscan of the currently selected camera.
     */
    fun updateOverscan(top: Int, bottom: Int, left: Int, right: Int)


    /**
     * Action to start a camera reset.
     */
    fun resetCamera()

}
