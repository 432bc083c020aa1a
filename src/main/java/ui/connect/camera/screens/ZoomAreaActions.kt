/*
 * Shows the zoom areas view by placing ZoomAreasComponent in a full-size column and passing the
 * camera, areas and settings through unchanged.
 */
package ui.connect.camera.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import data.models.camera.Areas
import data.models.camera.Camera
import data.models.camera.CameraSettingsApp
import ui.connect.camera.components.ZoomAreasComponent

@Composable
fun ZoomAreaActions(camera: Camera,areas: Areas, settings: CameraSettingsApp) {

    // Top and Start pin the component to the top-left corner instead of centring it when it is
    // smaller than the available space.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ZoomAreasComponent(camera = camera, areas = areas, settings = settings)
    }

}
