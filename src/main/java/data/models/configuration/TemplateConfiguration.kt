/*
 * A template row together with its ownership checks.
 */
package data.models.configuration

import data.models.camera.AllCameraConfiguration
import kotlinx.serialization.Serializable

/**
 * A camera configuration template: a system one, one shared with the user's company (companyId
 * set), or the user's own.
 */
@Serializable
data class TemplateConfiguration(
    val id: String,
    val name: String,
    val systemConfiguration: Boolean = false,
    val configuration: AllCameraConfiguration,
    val companyId: String? = null,
    val userId: String? = null,
) {
    val isCompanyShared: Boolean get() = companyId != null

    /**
     * The ids are compared as nullable values, so a null argument matches every template whose
     * userId is also null.
     */
    fun isMine(userId: String?): Boolean = this.userId == userId

    /**
     * System templates are never deletable, not even by the user who owns them.
     */
    fun canBeDeleted(userId: String?): Boolean = !systemConfiguration && isMine(userId)
}
