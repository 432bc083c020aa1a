/*
 * Holds the templates list and the template editor as two separate state flows, both fed through
 * HasuraOperation. List actions (load, delete, clone by share code) write to state and reload the
 * whole list after a change. Editor actions load one template into detailState and change its
 * name, sharing flag and camera settings in memory only. The backend is reached only on
 * saveTemplate or when a sharing code is generated. Errors are stored as string keys in the
 * matching state and cleared by the reset functions. The editor setters act on whatever
 * detailState holds, so loadTemplate comes first.
 */
package ui.template

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import data.dao.HasuraOperation
import data.models.camera.AllCameraConfiguration
import data.models.camera.Area
import data.models.camera.Areas
import data.models.camera.Camera
import data.models.camera.CameraSettingsApp
import data.models.camera.OverscanValues
import data.models.configuration.TemplateConfiguration
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ui.connect.CameraState
import ui.connect.CameraStep

// The camera state a template's configuration gives, for the editor and the camera's picker.
fun TemplateConfiguration.toCameraState(): CameraState =
    CameraState(camera = configuration.camera, areas = configuration.areas, globalSettings = configuration.globalSettings)

class TemplateViewModel(
    private val hasuraOperation: HasuraOperation,
) : ViewModel() {

    // Changed only through update, which retries on conflict, so concurrent coroutines do not
    // overwrite each other's changes.
    val state = MutableStateFlow(TemplatesState())
    val detailState = MutableStateFlow(TemplateDetailState())

    /*-----------------------------------------------------------------
    *       List
    *------------------------------------------------------------------*/

    // The cached list comes first, then the backend's.
    fun getTemplates() {
        viewModelScope.launch {
            // The profile is read without suspending and goes in with isLoading in one update, so
            // the chips are ready as soon as rows show.
            state.update { it.copy(isLoading = true, bearerInformations = hasuraOperation.getProfileFromBearer()) }
            // Each emission replaces the whole list, so the backend list overwrites the cached
            // one. A failing flow is only logged: the list keeps its last emission, and loading
            // still ends below.
            hasuraOperation.getTemplateConfiguration()
                .catch { e -> Napier.e(e.message.toString()) }
                .collect { templates -> state.update { it.copy(templates = templates) } }
            state.update { it.copy(isLoading = false) }
        }
    }

    fun resetError() {
        state.update { it.copy(error = null) }
    }

    // On success the list is fetched again, not edited locally. The reload runs in its own
    // coroutine, so only a failed delete sets the generic error key.
    fun deleteTemplate(id: String) {
        viewModelScope.launch {
            try {
                hasuraOperation.deleteTemplateConfiguration(id)
                getTemplates()
            } catch (e: Throwable) {
                Napier.e(e.message.toString())
                state.update { it.copy(error = "an_error_occurred") }
            }
        }
    }

    // The backend answers no template for an unknown code.
    fun requestCloneTemplate(shareCode: String) {
        // Cleared at once, before the request, so an earlier message does not stay shown while the
        // clone runs.
        state.update { it.copy(error = null) }
        viewModelScope.launch {
            try {
                // Both a null and an empty answer count as an invalid code; only a non-empty
                // answer reloads the list.
                if (hasuraOperation.cloneTemplateByShareCode(shareCode).isNullOrEmpty()) {
                    state.update { it.copy(error = "invalid_share_code") }
                } else {
                    getTemplates()
                }
            } catch (e: Throwable) {
                Napier.e(e.message.toString())
                state.update { it.copy(error = "an_error_occurred") }
            }
        }
    }

    /*-----------------------------------------------------------------
    *       Editor
    *------------------------------------------------------------------*/

    // An empty id opens a new template. The template is read from the cached list.
    fun loadTemplate(templateId: String, onNotFound: () -> Unit) {
        // Only a profile with a company id may share with the company. It is read synchronously,
        // before either branch.
        val canShareTemplateWithCompany = hasuraOperation.getProfileFromBearer()?.claims?.companyId != null
        if (templateId.isEmpty()) {
            // A new template starts from a fresh state, dropping anything left from an earlier
            // edit.
            detailState.value = TemplateDetailState(canShareTemplateWithCompany = canShareTemplateWithCompany)
            return
        }
        viewModelScope.launch {
            // When the lookup finds nothing, onNotFound runs inside the coroutine and detailState
            // keeps whatever it held before.
            val template = hasuraOperation.getTemplateConfigurationById(templateId) ?: return@launch onNotFound()
            // System templates can never be shared with the company from the editor, whatever the
            // profile allows.
            detailState.value = TemplateDetailState(
                camera = template.toCameraState(),
                templateId = template.id,
                templateName = template.name,
                companyShared = template.isCompanyShared,
                isSystemTemplate = template.systemConfiguration,
                canShareTemplateWithCompany = canShareTemplateWithCompany && !template.systemConfiguration,
            )
        }
    }

    fun setName(name: String) {
        detailState.update { it.copy(templateName = name) }
    }

    fun setCompanyShared(shared: Boolean) {
        detailState.update { it.copy(companyShared = shared) }
    }

    // A system template is saved as a new template of the user: it is cloned, not updated.
    fun saveTemplate(onDone: () -> Unit) {
        viewModelScope.launch {
            detailState.update { it.copy(saving = true) }
            // One snapshot serves the whole save, so edits made while the request runs are not
            // sent.
            val current = detailState.value
            // The company id is read only when sharing is on. A profile without one yields null,
            // the same value passed when sharing is off.
            val companyId = if (current.companyShared) hasuraOperation.getProfileFromBearer()?.claims?.companyId else null
            val configuration = AllCameraConfiguration(current.camera.camera, current.camera.areas, current.camera.globalSettings)
            try {
                // An empty id means the template was never created, so it goes down the create
                // path too.
                if (current.templateId.isEmpty() || current.isSystemTemplate) {
                    hasuraOperation.createNewTemplateConfiguration(current.templateName, companyId, configuration)
                } else {
                    // The backend updates no template that is not the user's own.
                    hasuraOperation.updateTemplateConfiguration(current.templateId, current.templateName, companyId, configuration)
                        ?: throw Exception("Template ${current.templateId} not updated")
                }
                // saving drops back only after the backend has answered, and onDone runs only on
                // success; a failure keeps the editor open with an error key.
                detailState.update { it.copy(saving = false) }
                onDone()
            } catch (e: Throwable) {
                Napier.e(e.message.toString())
                detailState.update { it.copy(saving = false, error = "an_error_occurred") }
            }
        }
    }

    fun requestGenerateCodeForTemplate(templateId: String) {
        viewModelScope.launch {
            // The flag shows progress and is cleared in the same update that stores the code.
            detailState.update { it.copy(generateSharingCode = true) }
            // An empty code means the backend could not be reached.
            val code = hasuraOperation.generateCodeForTemplate(templateId)
            // An empty code sets the generic error key; a non-empty one keeps any earlier error
            // rather than clearing it.
            detailState.update {
                it.copy(generateSharingCode = false, sharingCode = code, error = if (code.isEmpty()) "an_error_occurred" else it.error)
            }
        }
    }

    fun resetGenerateSharingCode() {
        detailState.update { it.copy(sharingCode = "", generateSharingCode = false) }
    }

    fun resetErrorDetail() {
        detailState.update { it.copy(error = null) }
    }

    /*-----------------------------------------------------------------
    *       Camera settings of the template
    *------------------------------------------------------------------*/

    private fun updateCameraState(step: CameraStep? = null, change: (CameraState) -> CameraState) {
        // The change runs inside update, on the latest camera state. When a step is given, the
        // result is also passed through seen(step); deleting an area, global settings and overscan
        // give none.
        detailState.update { state ->
            val camera = change(state.camera)
            state.copy(camera = if (step == null) camera else camera.seen(step))
        }
    }

    // As on a camera: a close area first, then a far one starting where the close one ends.
    fun addArea(closeLabel: String, farLabel: String, onDone: (Area) -> Unit) {
        // Computed from the state before the update. The area is appended at the end of the list,
        // and onDone gets it once the state already holds it.
        val area = detailState.value.camera.nextArea(closeLabel, farLabel)
        updateCameraState(CameraStep.AREAS) { it.copy(areas = Areas(it.areas.all() + area)) }
        onDone(area)
    }

    fun updateArea(area: Area) {
        updateCameraState(CameraStep.AREAS) { it.withArea(area) }
    }

    fun deleteArea(area: Area) {
        updateCameraState { it.withoutArea(area) }
    }

    fun updateCamera(camera: Camera) {
        updateCameraState(CameraStep.SETTINGS) { it.copy(camera = camera) }
    }

    fun updateAlarmSettings(camera: Camera) {
        updateCameraState(CameraStep.ALARMS) { it.copy(camera = camera) }
    }

    fun updateGlobalSettings(settings: CameraSettingsApp) {
        updateCameraState { it.copy(globalSettings = settings) }
    }

    // A template has no camera to send the overscan to: it is only kept.
    fun updateOverscan(top: Int, bottom: Int, left: Int, right: Int) {
        // Only the camera's overscan changes; the four values go to OverscanValues in the order
        // top, bottom, left, right.
        updateCameraState { it.copy(camera = it.camera.copy(overscan = OverscanValues(top, bottom, left, right))) }
    }
}
