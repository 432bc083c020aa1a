/*
 * Composable lambdas shared by the templates screens: two button labels taken from string
 * resources and a full-screen loading indicator.
 */
package ui.template

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.template_add_button
import garsarel.composeapp.generated.resources.template_clone_button
import org.jetbrains.compose.resources.stringResource
import ui.components.FullScreenLoading

/**
 * Each lambda is created once and reused wherever it is referenced, rather than rebuilt on every
 * recomposition.
 */
internal object TemplatesComposables {
  /**
   * Label for the add button, resolved from the generated string resources.
   */
  internal val addButtonLabel: @Composable () -> Unit = {
    Text(stringResource(Res.string.template_add_button))
  }

  /**
   * Passes no arguments, so FullScreenLoading's own defaults apply.
   */
  internal val loading: @Composable () -> Unit = {
    FullScreenLoading()
  }

  /**
   * The string is looked up each time the lambda is composed, not when the object is created.
   */
  internal val cloneButtonLabel: @Composable () -> Unit = {
    Text(stringResource(Res.string.template_clone_button))
  }
}
