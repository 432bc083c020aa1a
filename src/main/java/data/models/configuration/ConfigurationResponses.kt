/*
 * Decodes the backend's answers to template queries and mutations. Each @SerialName maps the root
 * field of the GraphQL result to a property.
 */
package data.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfigurationTemplateResponse(
    @SerialName("camera_configuration") val configurations: List<TemplateConfiguration>,
)

/**
 * The id alone, shared by the create, update and delete answers.
 */
@Serializable
data class TemplateConfigurationId(val id: String)

@Serializable
data class CreateConfigurationResponse(
    @SerialName("insert_camera_configuration_one") val response: TemplateConfigurationId,
)

/**
 * Nullable, because a by-primary-key update returns null when no row matched the id.
 */
@Serializable
data class UpdateConfigurationResponse(
    @SerialName("update_camera_configuration_by_pk") val response: TemplateConfigurationId?,
)

/**
 * Null as well when no row with that id existed to delete.
 */
@Serializable
data class DeleteConfigurationResponse(
    @SerialName("delete_camera_configuration_by_pk") val response: TemplateConfigurationId?,
)

/**
 * Cloning by share code answers with the templateId of the cloned template.
 */
@Serializable
data class TemplateCloneConfigurationId(
    @SerialName("clone_camera_configuration_by_share_code") val result: CloneResult,
) {
    @Serializable
    data class CloneResult(val templateId: String)
}

/**
 * The generated code sits inside a template list, and shareCode itself may be null, so a reader
 * has to check for both an empty list and a null.
 */
@Serializable
data class CameraSharingCodeShareCode(
    @SerialName("generate_share_code_for_camera_configuration")
    val generateShareCodeForCameraConfiguration: GeneratedShareCode,
) {
    @Serializable
    data class GeneratedShareCode(val template: List<ShareCode>)

    @Serializable
    data class ShareCode(val shareCode: String?)
}
