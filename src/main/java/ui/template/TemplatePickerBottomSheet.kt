/*
 * A bottom sheet that lists the user's templates so one can be applied to a camera. It gets
 * TemplateViewModel from Koin and asks it once for the templates. It then redraws from the view
 * model's list state: a spinner while loading, otherwise one row per template. The view model
 * fills that state, and this composable only reads it and forwards the tap.
 */
package ui.template

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.menu_templates
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import ui.components.ActionableListItem
import ui.connect.CameraState

// The camera screen's sheet: picking a template hands its camera state to onSelectTemplate.
@Composable
fun TemplatePickerBottomSheet(onSelectTemplate: (CameraState) -> Unit) {
    val viewModel: TemplateViewModel = koinViewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Keyed on a constant, so the fetch runs once each time the sheet enters composition, not on
    // every recomposition.
    LaunchedEffect(true) {
        viewModel.getTemplates()
    }
    Column(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(stringResource(Res.string.menu_templates), Modifier.padding(bottom = 16.dp))
        // getTemplates keeps isLoading true until its flow has finished, so rows appear only after
        // the whole fetch, with the cached and then the backend list, is done.
        if (state.isLoading) {
            CircularProgressIndicator()
        } else {
            LazyColumn {
                // A row gets a chip only once the profile has been read into bearerInformations;
                // with no profile, rows have none.
                items(state.templates) { template ->
                    ActionableListItem(
                        modifier = Modifier.testTag("template_${template.id}"),
                        title = template.name,
                        chip = state.bearerInformations?.let { ChipProperty(template, it) },
                        onClick = { onSelectTemplate(template.toCameraState()) }
                    )
                }
            }
        }
    }
}
