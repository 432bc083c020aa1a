package ui.template

import data.models.configuration.TemplateConfiguration

/**
 * Default per-item function of the templates list; always returns null.
 */
object TemplatesScreenItemContentTypeDefault : (TemplateConfiguration) -> Nothing? {

  /**
   * A null content type puts every item in the same group for reuse.
   */
  override fun invoke(
    item: TemplateConfiguration,
  ): Nothing? = null
}
