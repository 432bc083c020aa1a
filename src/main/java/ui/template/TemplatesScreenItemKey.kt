package ui.template

import data.models.configuration.TemplateConfiguration

/**
 * Simple wrapper class around a function.
 * It is used in lambdas representing LazyColumn key function.
 */
class TemplatesScreenItemKey(
  private val key: (TemplateConfiguration) -> Any?,
  private val items: List<TemplateConfiguration>,
) : (Int) -> Any? {

  /**
   * Index must be valid for items, otherwise items[index] throws.
   */
  override fun invoke(
    index: Int,
  ): Any? = key(items[index])
}
