package ui.template

import ui.connect.CameraState

// An empty templateId is a template not yet created on the backend.
data class TemplateDetailState(
    val camera: CameraState = CameraState(),
    val templateId: String = "",
    val templateName: String = "",
    val companyShared: Boolean = false,
    val isSystemTemplate: Boolean = false,
    val canShareTemplateWithCompany: Boolean = false,
    val sharingCode: String = "",
    val generateSharingCode: Boolean = false,
    val saving: Boolean = false,
    val error: String? = null,
)
