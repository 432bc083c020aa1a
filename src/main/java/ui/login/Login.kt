/*
 * Builds the login screen with Compose. LoginRoute gets a LoginViewModel from Koin, collects its
 * isLoading flow with lifecycle awareness and hands both to LoginScreen. LoginScreen keeps the
 * email, password, visibility toggle and error text in remembered local state, and disables both
 * fields while loading. The keyboard Done action and the login button both call doLogin. doLogin
 * calls viewModel.login with two callbacks: success runs onDone, and failure stores the message
 * that ScaffoldWithMessage displays.
 */
package ui.login

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.email
import garsarel.composeapp.generated.resources.login_button
import garsarel.composeapp.generated.resources.password
import garsarel.composeapp.generated.resources.password_forgot
import garsarel.composeapp.generated.resources.toggle_visibility

import ui.components.Button
import ui.components.BxOutlinedTextField
import ui.components.ScaffoldWithMessage
import ui.theme.labelYellowUnderLine

import utils.isValidEmail
import utils.isValidPassword
import utils.noRippleClickable

@Composable
fun LoginRoute(
    passwordForget: () -> Unit,
    onDone: () -> Unit
) {
    val viewModel = koinViewModel<LoginViewModel>()
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED. Each new
    // isLoading value recomposes LoginScreen, which disables the fields and puts the button in its
    // loading state.
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()

    // Keyed on onDone, this wrapper is only recreated when a different onDone instance arrives.
    // Otherwise LoginScreen gets the same lambda on every recomposition.
    val onDoneCallback = remember(onDone) { { onDone() } }

    LoginScreen(
        viewModel = viewModel,
        isLoading = isLoading,
        passwordForget = passwordForget,
        onDone = onDoneCallback
    )
}

/**
 * Takes the ILoginViewModel interface rather than the Koin-resolved class, so any implementation
 * can be passed in, such as a fake in tests that use the test tags below.
 */
@Composable
fun LoginScreen(
    viewModel: ILoginViewModel,
    isLoading: Boolean,
    passwordForget: () -> Unit = {},
    onDone: () -> Unit,
) {
    // Plain remember keeps these values across recompositions but not across a configuration
    // change or leaving the composition, so the typed email and password reset then.
    val login = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val passwordVisibility = remember { mutableStateOf(false) }
    val passwordFocusRequester = remember { FocusRequester() }
    val errorMessage = remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current

    ScaffoldWithMessage(errorMessage.value) {
        // isError is recomputed from isValidEmail on every keystroke. The IME Next action moves
        // focus to the password field through passwordFocusRequester, which is attached to that
        // field's modifier below.
        BxOutlinedTextField(
            value = login.value,
            onValueChange = { login.value = it },
            modifier = Modifier.fillMaxWidth(),
            testTag = "loginField",
            enabled = !isLoading,
            label = { Text(stringResource(Res.string.email)) },
            isError = !isValidEmail(login.value),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(
                onNext = { passwordFocusRequester.requestFocus() }
            ),
            maxLines = 1
        )

        Spacer(modifier = Modifier.padding(top = 16.dp))

        BxOutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(passwordFocusRequester),
            testTag = "passwordField",
            enabled = !isLoading,
            label = { Text(stringResource(Res.string.password)) },
            isError = !isValidPassword(password.value),
            visualTransformation = if (passwordVisibility.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { passwordVisibility.value = !passwordVisibility.value }) {
                    // The icon is inverted relative to the state: when the password is visible, it
                    // shows VisibilityOff.
                    Icon(
                        if (passwordVisibility.value)
                            Icons.Filled.VisibilityOff
                        else
                            Icons.Filled.Visibility,
                        stringResource(Res.string.toggle_visibility)
                    )
                }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = {
                    doLogin(
                        focusManager,
                        login,
                        password,
                        errorMessage,
                        viewModel,
                        onDone,
                    )
                }
            ),
            maxLines = 1
        )

        Text(
            text = stringResource(Res.string.password_forgot),
            modifier = Modifier
                .padding(top = 16.dp)
                .fillMaxWidth()
                .testTag("forgotPassword")
                .noRippleClickable { passwordForget() },
            style = labelYellowUnderLine,
            textAlign = TextAlign.End
        )

        // A weight of 1f takes all the vertical space left over, which pushes the login button to
        // the bottom of the scaffold's content.
        Spacer(modifier = Modifier.weight(1f))

        Button(
            modifier = Modifier.fillMaxWidth().testTag("loginButton"),
            onClick = {
                doLogin(
                    focusManager,
                    login,
                    password,
                    errorMessage,
                    viewModel,
                    onDone
                )
            },
            text = stringResource(Res.string.login_button),
            enabled = login.value.isNotEmpty() && password.value.isNotEmpty() && isValidEmail(login.value) && isValidPassword(password.value),
            loading = isLoading
        )
    }
}

private fun doLogin(
    focusManager: FocusManager,
    login: MutableState<String>,
    password: MutableState<String>,
    errorMessage: MutableState<String>,
    viewModel: ILoginViewModel,
    onDone: () -> Unit,
) {
    // Clearing focus first drops focus from the text field, which normally dismisses the soft
    // keyboard before the request starts.
    focusManager.clearFocus()
    // If either field is empty, nothing happens apart from the focus being cleared: no request is
    // made and no error is shown.
    if (login.value != "" && password.value != "") {
        // Blanking the message before the new request removes any error left from a previous
        // failed attempt.
        errorMessage.value = ""
        // The third argument runs on success and the fourth receives the failure text. On failure
        // that text is written into errorMessage, which recomposes ScaffoldWithMessage so it
        // shows.
        viewModel.login(login.value, password.value, {
            onDone()
        }, { errorMessage.value = it })
    }
}
