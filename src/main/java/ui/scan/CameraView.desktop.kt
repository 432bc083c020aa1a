/*
 * Desktop form of the QR scan view; this platform offers no scanning.
 */
package ui.scan

import androidx.compose.runtime.Composable

@Composable
fun CameraView(
    onScan: (String) -> Unit
) {
    // Draws nothing on desktop, and onScan is never called.
    return
}
