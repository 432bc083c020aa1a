package ui.connect.camera.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
private fun BackIcon() {
    Icon(
        imageVector = Icons.Default.ArrowBackIosNew,
        contentDescription = "Home",
        modifier = Modifier.testTag("back_button")
    )
}
