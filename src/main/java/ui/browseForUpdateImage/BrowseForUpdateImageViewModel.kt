/*
 * Drives the firmware image browser. It loads the image list for the selected type from the
 * backend and downloads a chosen image, and it exposes every step through one state flow that the
 * screen collects.
 */
package ui.browseForUpdateImage

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mohamedrejeb.calf.io.KmpFile
import data.dao.HasuraOperation
import data.models.update.AvailableImageBin
import io.github.aakira.napier.Napier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import state.AppState

class BrowseForUpdateImageViewModel(
    private val hasuraOperation: HasuraOperation,
    private val appState: AppState,
) : ViewModel() {

    /**
     * The single source of UI state. Every change goes through update so that concurrent writes
     * from the coroutines are not lost.
     */
    val state = MutableStateFlow(BrowseForUpdateImageState())

    // Lists the backend's images of the selected type.
    fun getAvailableImages() {
        viewModelScope.launch {
            state.update { it.copy(isLoading = true) }
            try {
                // The type is read inside the coroutine, after changeMode has already stored the
                // new value.
                val images = when (state.value.selectedImageType) {
                    BrowseUpdateImageType.CAMERA -> hasuraOperation.getAvailableCameraImages()
                    BrowseUpdateImageType.BXT5 -> hasuraOperation.getAvailableBXT5Images()
                }
                state.update { it.copy(isLoading = false, availableImages = images) }
            } catch (e: Throwable) {
                Napier.e(e.message.toString())
                // On failure the list is cleared and error is set, and isLoading is turned off on
                // both paths. A later success does not clear error.
                state.update { it.copy(isLoading = false, availableImages = emptyList(), error = e.toString()) }
            }
        }
    }

    /**
     * Switching the type reloads the list straight away.
     */
    fun changeMode(type: BrowseUpdateImageType) {
        state.update { it.copy(selectedImageType = type) }
        getAvailableImages()
    }

    // The image is written into the picked folder; a failed download leaves no file there.
    fun downloadImage(image: AvailableImageBin, folder: KmpFile) {
        viewModelScope.launch {
            // progress is reset to 0, so the bar starts empty for every download.
            state.update { it.copy(isDownloading = true, progress = 0f) }
            try {
                hasuraOperation.downloadImage(image, folder) { progress ->
                    state.update { it.copy(progress = progress) }
                }
            } catch (e: Throwable) {
                Napier.e(e.message.toString())
                // On failure only error is set, and progress stays where the download stopped.
                state.update { it.copy(error = e.toString()) }
            }
            // Runs after both success and a caught failure, so isDownloading is cleared in both
            // cases.
            state.update { it.copy(isDownloading = false) }
        }
    }
}
