package ui.template

import data.models.BearerInformations
import data.models.configuration.TemplateConfiguration

// error holds a string key that the list maps to a text ("invalid_share_code", "an_error_occurred").
data class TemplatesState(
    val templates: List<TemplateConfiguration> = emptyList(),
    val isLoading: Boolean = false,
    val bearerInformations: BearerInformations? = null,
    val error: String? = null,
)
