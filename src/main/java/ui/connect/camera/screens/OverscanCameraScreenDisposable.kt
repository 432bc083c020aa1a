/*
 * Calls rotateScreen when disposed, for use as a DisposableEffect result.
 */
package ui.connect.camera.screens

import androidx.compose.runtime.DisposableEffectResult
import utils.rotateScreen

class OverscanCameraScreenDisposable : DisposableEffectResult {
    override fun dispose() = rotateScreen()
}
