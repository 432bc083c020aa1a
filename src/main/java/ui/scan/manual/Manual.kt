/*
 * A form where the user types the device network's name and password, then confirms or cancels.
 * Both values live in remembered state inside the composable, so they survive recomposition but
 * start empty again whenever the route re-enters composition. Confirm passes the two plain strings
 * to the caller and stays disabled until both are non-empty. Cancel goes straight to onCancel and
 * ignores what was typed.
 */
package ui.scan.manual

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.cancel
import garsarel.composeapp.generated.resources.confirm
import garsarel.composeapp.generated.resources.password
import org.jetbrains.compose.resources.stringResource
import ui.components.Button
import ui.components.BxOutlinedTextField
import ui.components.OutlinedButton

/**
 * Manual entry of the device network, for when its QR code can't be scanned.
 */
@Composable
fun ManualRoute(
    onConfirm: (ssid: String, password: String) -> Unit,
    onCancel: () -> Unit,
) {
    val ssid = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        Arrangement.Center,
        Alignment.CenterHorizontally,
    ) {
        // Each keystroke is written back unchanged, with no trimming, so spaces around the name
        // are kept and sent on confirm.
        BxOutlinedTextField(
            value = ssid.value,
            onValueChange = { ssid.value = it },
            modifier = Modifier.fillMaxWidth(),
            testTag = "ssidField",
            label = { Text("SSID") },
            singleLine = true,
        )
        Spacer(Modifier.padding(8.dp))
        // The password transformation only masks what is drawn; password.value and the string
        // given to onConfirm stay plain text.
        BxOutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth(),
            testTag = "wifiPasswordField",
            label = { Text(stringResource(Res.string.password)) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        // A weighted spacer takes all the height the fields and buttons leave, so nothing is left
        // for the Center arrangement to share out: the fields sit at the top and the buttons at
        // the bottom.
        Spacer(Modifier.weight(1f))
        // Both fields are needed to build the network's QR code on the connect screen.
        Button(
            modifier = Modifier.fillMaxWidth().testTag("manualConfirm"),
            onClick = { onConfirm(ssid.value, password.value) },
            text = stringResource(Res.string.confirm),
            enabled = ssid.value.isNotEmpty() && password.value.isNotEmpty(),
        )
        Spacer(Modifier.padding(8.dp))
        OutlinedButton(
            modifier = Modifier.fillMaxWidth().testTag("manualCancel"),
            onClick = onCancel,
            text = stringResource(Res.string.cancel),
        )
    }
}
