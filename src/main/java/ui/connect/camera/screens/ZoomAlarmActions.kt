package ui.connect.camera.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import data.models.camera.Areas
import data.models.camera.Camera
import ui.connect.camera.components.InputConfiguration
import ui.connect.camera.components.OutputConfiguration
import kotlin.math.max

/**
 * Shows the alarm input or output settings turned a quarter turn clockwise and enlarged to fill
 * the available box.
 */
@Composable
fun ZoomAlarmInputOutputActions(camera: Camera, areas: Areas, selectedMode: SelectedMode) {
    BoxWithConstraints {
        // These sizes are in pixels. A 400 x 800 box gives a scale factor of 2, and the factor is
        // never below 1. A zero width or height makes it infinite or NaN.
        val parentWidth = constraints.maxWidth.toFloat()
        val parentHeight = constraints.maxHeight.toFloat()

        // Calcula el factor de escala máximo para llenar el espacio disponible
        val scaleFactor = max(parentHeight / parentWidth, parentWidth / parentHeight)

        // Aplicar la escala y la rotación al contenido
        Column(
            modifier = Modifier
                .rotate(90f)  // Rotación de 90 grados en sentido horario
                .scale(scaleFactor)  // Escalar el contenido para llenar el Box
                .fillMaxSize(),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only the settings for the selected mode are composed, so changing the mode swaps one
            // for the other.
            when(selectedMode){
                SelectedMode.INPUT ->  InputConfiguration(camera.alarmInputType)
                SelectedMode.OUTPUT -> OutputConfiguration(camera, camera.alarmOutputType)
            }
        }
    }

}
