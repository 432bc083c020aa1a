package ui.connect.camera.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.template_name
import org.jetbrains.compose.resources.stringResource

@Composable
private fun TemplateNameText() {
    // The text comes from generated string resources, not a literal.
    Text(text = stringResource(Res.string.template_name))
}

@Composable
private fun AddIcon() {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = "Localized description",
    )
}
