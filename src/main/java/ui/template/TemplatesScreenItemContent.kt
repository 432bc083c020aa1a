package ui.template

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import data.models.BearerInformations
import data.models.configuration.TemplateConfiguration
import ui.components.ActionableListItem

/**
 * Simple wrapper class around a function.
 * It is used in lambdas representing LazyColumn item content function.
 */
class TemplatesScreenItemContent(
  private val items: List<TemplateConfiguration>,
  private val connectedInformations: BearerInformations?,
  private val onDelete: (TemplateConfiguration) -> Unit,
  private val onTemplateSelected: (TemplateConfiguration) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {

  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // Index comes from the LazyColumn and must stay within items.
    val item = items[index]
    // The test tag is built from the item id, for example "template_7".
    ActionableListItem(
      modifier = Modifier.testTag("template_${item.id}"),
      description = item.name,
      chip = connectedInformations?.let { item.ChipProperty(it) },
      onDelete = item.takeIf { it.canBeDeleted(connectedInformations?.claims?.userId) }?.let {
        // Null unless the item can be deleted by the connected user id (null when disconnected).
        // remember keeps the same callback until onDelete or the item changes.
        remember(onDelete, it) { { onDelete(it) } }
      },
      action = remember(onTemplateSelected, item) { { onTemplateSelected(item) } }
    )
  }
}
