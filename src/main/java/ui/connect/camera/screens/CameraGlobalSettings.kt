package ui.connect.camera.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.reset
import org.jetbrains.compose.resources.stringResource

@Composable
private fun ResetText() {
    // The label comes from generated resources, so it follows the current locale.
    Text(text = stringResource(Res.string.reset))
}
