package ui.browseForUpdateImage

import data.models.update.AvailableImageBin

// progress is as the download reports it, read by the bar as a fraction; a non-empty error opens
// the error dialog.
data class BrowseForUpdateImageState(
    val isLoading: Boolean = false,
    val selectedImageType: BrowseUpdateImageType = BrowseUpdateImageType.CAMERA,
    val availableImages: List<AvailableImageBin> = emptyList(),
    val isDownloading: Boolean = false,
    val progress: Float = 0f,
    val error: String = "",
)
