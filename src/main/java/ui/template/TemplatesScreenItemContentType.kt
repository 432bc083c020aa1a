package ui.template

import data.models.configuration.TemplateConfiguration

/**
 * Simple wrapper class around a function.
 * It is used in lambdas representing LazyColumn contentType function.
 */
class TemplatesScreenItemContentType(
  private val contentType: (TemplateConfiguration) -> Any?,
  private val items: List<TemplateConfiguration>,
) : (Int) -> Any? {

  /**
   * Index must be valid for items, otherwise items[index] throws. A null result is allowed.
   */
  override fun invoke(
    index: Int,
  ): Any? = contentType(items[index])
}
