/*
 * Fills all the space it is given with a centred indeterminate spinner, tagged "fullScreenLoading"
 * so UI tests can find it while something loads.
 */
package ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun FullScreenLoading() {
    Box(modifier = Modifier.fillMaxSize().testTag("fullScreenLoading"), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}
