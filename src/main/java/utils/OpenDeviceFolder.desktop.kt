/*
 * Desktop helpers for device files: an empty composable, and a call that opens the home folder.
 */
package utils

import androidx.compose.runtime.Composable
import java.awt.Desktop
import java.io.File

@Composable
fun OpenDeviceFolder() {


}
fun openFileApp() {
    // Opens the user's home directory in the system file manager.
    val file = File(System.getProperty("user.home"))
    Desktop.getDesktop().open(file)

}
