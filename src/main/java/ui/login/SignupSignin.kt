/*
 * Offers a signed-out user a choice between creating an account and signing in. Each button only
 * calls back the function passed in, so navigation stays with the caller.
 */
package ui.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.login_button
import garsarel.composeapp.generated.resources.logo_blaxtair
import garsarel.composeapp.generated.resources.register_button
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import ui.components.Button
import ui.components.OutlinedButton

/**
 * Landing of a signed-out user; GarsaRelScaffold draws the background behind it.
 */
@Composable
fun SignupSigninRoute(onCreateAccount: () -> Unit, onSignin: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This spacer and the one after the logo share the free height equally, so the logo sits
        // midway between the top padding and the buttons.
        Spacer(Modifier.weight(1f))
        Image(
            painter = painterResource(Res.drawable.logo_blaxtair),
            contentDescription = "Logo",
            modifier = Modifier.height(60.dp)
        )
        Spacer(Modifier.weight(1f))
        // The test tags createAccountButton and signinButton let UI tests press the two choices.
        Button(
            modifier = Modifier.fillMaxWidth().testTag("createAccountButton"),
            onClick = onCreateAccount,
            text = stringResource(Res.string.register_button)
        )
        // A fixed 16 dp gap separates the filled register button from the outlined login one.
        Spacer(Modifier.height(16.dp))
        OutlinedButton(
            modifier = Modifier.fillMaxWidth().testTag("signinButton"),
            onClick = onSignin,
            text = stringResource(Res.string.login_button)
        )
    }
}
