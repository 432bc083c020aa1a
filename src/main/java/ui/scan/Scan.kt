/*
 * Shows the scan step. ScanRoute gets a ScanViewModel from Koin, watches its network check, and
 * then draws ScanScreen. ScanScreen puts a camera view under a column holding a scan-area image
 * and two buttons. Scanned text, the network check and the "Already connected" button all finish
 * through the same scanDone callback. An empty string means there is no scanned payload.
 */
package ui.scan

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.scan_area
import garsarel.composeapp.generated.resources.scan_button

import ui.components.OutlinedButton

@Composable
fun ScanRoute(
    scanDone: (String) -> Unit,
    manual: () -> Unit,
) {
    val viewModel: ScanViewModel = koinViewModel()

    // The key true never changes, so the effect starts once when the route enters composition and
    // is cancelled when it leaves. Each true emission during that time calls scanDone again.
    LaunchedEffect(true) {
        viewModel.testIfCorrectNetwork().collect {
            if (it) {
                scanDone("")
            }
        }
    }

    ScanScreen(scanDone, manual)
}

@Composable
fun ScanScreen(
    scanDone: (String) -> Unit,
    manual: () -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        // Only Wi-Fi QR codes are accepted
        CameraView {
            // This is a substring match, so "WIFI:" anywhere in the text passes, not only at the
            // start.
            if (it.contains("WIFI:")) {
                scanDone(it)
            }
        }
        Column(
            Modifier.fillMaxSize().padding(24.dp).padding(bottom = 28.dp),
            Arrangement.Center,
            Alignment.CenterHorizontally,
        ) {
            // Equal weights here and below the image share the free height, which keeps the image
            // centred above the buttons.
            Spacer(Modifier.weight(1f))
            Image(
                painterResource(Res.drawable.scan_area),
                "Scan Area",
                Modifier.testTag("scanArea"),
            )
            Spacer(Modifier.weight(1f))
            OutlinedButton(
                Modifier.fillMaxWidth().testTag("manualButton"),
                { manual() },
                stringResource(Res.string.scan_button)
            )
            TextButton(
                onClick = { scanDone("") },
                modifier = Modifier.fillMaxWidth().testTag("alreadyConnectedButton"),
            ) { Text("Already connected") }
        }
    }
}
