/*
 * Runs two backend steps through HasuraOperation once, when the view model is created, on its own
 * scope; safeLaunch logs a failure instead of letting it escape.
 */
package ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import data.dao.HasuraOperation
import data.models.LocalStorage
import utils.safeLaunch

class MainViewModel(
    private val hasuraOperation: HasuraOperation,
    private val localStorage: LocalStorage,
) : ViewModel() {
    init {
        // Sends the feedback queued while offline, then saves the camera firmware version to use
        viewModelScope.safeLaunch {
            hasuraOperation.processAwaitingFeedback()
            // Runs only if the feedback step returned normally, since a throw ends the whole
            // launched block.
            hasuraOperation.getAndUpdateLastVersionForCameraFirmware()
        }
    }
}
