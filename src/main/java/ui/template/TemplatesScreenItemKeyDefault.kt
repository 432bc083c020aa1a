package ui.template

import data.models.configuration.TemplateConfiguration

/**
 * Default per-item function of the templates list; always returns null.
 */
object TemplatesScreenItemKeyDefault : (TemplateConfiguration) -> Nothing? {

  /**
   * A null key makes LazyColumn key the item by its position.
   */
  override fun invoke(
    it: TemplateConfiguration,
  ): Nothing? = null
}
