/*
 * Builds the account registration form with Compose and sends valid input to a view model supplied
 * by Koin. RegistrationRoute resolves the view model, collects its loading flag and wraps the
 * completion callback. RegistrationScreen holds all form state in remembered MutableState values
 * and passes them to doRegistration. doRegistration reads that state at call time and hands the
 * email, password, company and two callbacks to IRegistrationViewModel.register. An error string
 * passed back through the error callback is stored in errorMessage, which ScaffoldWithMessage
 * displays.
 */
package ui.login.registration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.cgu
import garsarel.composeapp.generated.resources.cgu_checkbox
import garsarel.composeapp.generated.resources.company
import garsarel.composeapp.generated.resources.email
import garsarel.composeapp.generated.resources.password
import garsarel.composeapp.generated.resources.register_button
import garsarel.composeapp.generated.resources.toggle_visibility
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import ui.components.BxOutlinedTextField
import ui.components.Button
import ui.components.ScaffoldWithMessage
import unnamed.yellow900
import utils.isValidEmail
import utils.isValidPassword
import utils.runOnMainThread

/**
 * Resolves the registration view model through Koin and converts its loading flow into Compose
 * state for the stateless screen below.
 */
@Composable
fun RegistrationRoute(onDone: () -> Unit) {
    val viewModel = koinViewModel<RegistrationViewModel>()
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // loading updates pause when the screen is in the background.
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    // The completion callback may arrive off the main thread, so hop back before continuing.
    RegistrationScreen(viewModel, isLoading, onDone = { runOnMainThread { onDone() } })
}

/**
 * Takes the IRegistrationViewModel interface and a plain isLoading flag rather than the concrete
 * view model, so any implementation can drive the form.
 */
@Composable
fun RegistrationScreen(viewModel: IRegistrationViewModel, isLoading: Boolean, onDone: () -> Unit) {
    val email = remember { mutableStateOf("") }
    val company = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val passwordVisibility = remember { mutableStateOf(false) }
    // The two requesters form the IME chain: Next on email focuses password, and Next on password
    // focuses company.
    val passwordFocusRequester = remember { FocusRequester() }
    val companyFocusRequester = remember { FocusRequester() }
    val errorMessage = remember { mutableStateOf("") }
    val termsAndConditionsChecked = remember { mutableStateOf(false) }
    // The focus manager is read here because doRegistration runs from callbacks outside
    // composition, where CompositionLocals cannot be read.
    val focusManager = LocalFocusManager.current

    // Closing the message sets errorMessage back to empty, and doRegistration also empties it
    // before each new attempt.
    ScaffoldWithMessage(errorMessage.value, true, onClose = { errorMessage.value = "" }) {
        // All three fields are disabled while isLoading is true, so the values that were sent
        // cannot be edited while a request is in flight. isError re-checks the format on every
        // recomposition, so the error state follows each keystroke.
        BxOutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            modifier = Modifier.fillMaxWidth(),
            testTag = "registerEmailField",
            enabled = isLoading.not(),
            label = { Text(stringResource(Res.string.email)) },
            isError = isValidEmail(email.value).not(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { passwordFocusRequester.requestFocus() })
        )
        Spacer(modifier = Modifier.padding(top = 16.dp))

        // The visibility flag switches between plain text and PasswordVisualTransformation. It
        // changes only how the text is drawn and leaves password.value unchanged.
        BxOutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth().focusRequester(passwordFocusRequester),
            testTag = "registerPasswordField",
            enabled = isLoading.not(),
            label = { Text(stringResource(Res.string.password)) },
            isError = isValidPassword(password.value).not(),
            visualTransformation = if (passwordVisibility.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { passwordVisibility.value = !passwordVisibility.value }) {
                    // The icon shows the action the tap will perform: VisibilityOff while the text
                    // is visible and Visibility while it is masked.
                    Icon(
                        imageVector = if (passwordVisibility.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = stringResource(Res.string.toggle_visibility),
                    )
                }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { companyFocusRequester.requestFocus() })
        )
        Spacer(modifier = Modifier.padding(top = 16.dp))

        // Last field in the chain. Done submits directly instead of moving focus on, once the terms
        // are accepted.
        BxOutlinedTextField(
            value = company.value,
            onValueChange = { company.value = it },
            modifier = Modifier.fillMaxWidth().focusRequester(companyFocusRequester),
            testTag = "registerCompanyField",
            enabled = isLoading.not(),
            label = { Text(stringResource(Res.string.company)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                if (termsAndConditionsChecked.value) doRegistration(
                    focusManager,
                    email,
                    password,
                    errorMessage,
                    viewModel,
                    company,
                    onDone
                )
            })
        )

        Spacer(modifier = Modifier.padding(top = 16.dp))

        // This flag is local to the content lambda and is set only by the terms link, so the
        // dialog is closed on first display.
        var cguDialog by remember { mutableStateOf( false) }

        if (cguDialog) {
            // usePlatformDefaultWidth = false, together with fillMaxSize on the Surface, makes the
            // legal page cover the whole screen. A dismiss request and the page's back action both
            // reset the same flag.
            Dialog(
                onDismissRequest = { cguDialog = false },
                properties = DialogProperties(usePlatformDefaultWidth = false)
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                ) {
                    LegalPageScreen(text = stringResource(Res.string.cgu), onBack = { cguDialog = false })
                }
            }
        }

        // The whole checkbox label is one clickable link span. Tapping the label opens the terms
        // dialog without ticking the box, and only the Checkbox itself changes the acceptance
        // state.
        val annotatedCGU = buildAnnotatedString {
            withLink(
                link = LinkAnnotation.Clickable(
                    tag = "cgu-link",
                    linkInteractionListener = {
                        cguDialog = true
                    }
                )
            ) {
                withStyle(
                    SpanStyle(
                        color = yellow900,
                        textDecoration = TextDecoration.Underline
                    )
                ) { append(stringResource(Res.string.cgu_checkbox)) }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = termsAndConditionsChecked.value,
                onCheckedChange = { termsAndConditionsChecked.value = it },
                modifier = Modifier.testTag("cguCheckbox")
            )
            Text(annotatedCGU)
        }

        // The weight takes up the remaining space, which pushes the register button to the end of
        // the layout.
        Spacer(modifier = Modifier.weight(1f))

        // The button is enabled only when all five conditions hold. For example, a valid email and
        // a valid password with the terms box unticked still leave it disabled. While isLoading is
        // true, the button shows its loading state.
        Button(
            modifier = Modifier.fillMaxWidth().testTag("registerButton"),
            onClick = { doRegistration(focusManager, email, password, errorMessage, viewModel, company, onDone) },
            text = stringResource(Res.string.register_button),
            enabled = email.value.isNotEmpty() &&
                    password.value.isNotEmpty() &&
                    isValidEmail(email.value) &&
                    isValidPassword(password.value) &&
                    termsAndConditionsChecked.value,
            loading = isLoading
        )
    }
}

/**
 * The MutableState holders are passed instead of their values, so this function reads the latest
 * input when it runs and can write failures back into errorMessage.
 */
private fun doRegistration(
    focusManager: FocusManager,
    email: MutableState<String>,
    password: MutableState<String>,
    errorMessage: MutableState<String>,
    viewModel: IRegistrationViewModel,
    company: MutableState<String>,
    onDone: () -> Unit
) {
    // Focus is cleared first, so the focused field is released before the request starts.
    focusManager.clearFocus()
    // An invalid email or password makes this a no-op, as it disables the button. Company may be
    // empty.
    if (isValidEmail(email.value) && isValidPassword(password.value)) {
        // Clearing the previous message first means a stale error does not stay on screen during
        // the new attempt.
        errorMessage.value = ""
        // The error lambda puts whatever string the view model reports into errorMessage for the
        // scaffold to show. onDone is the main-thread wrapper built in RegistrationRoute.
        viewModel.register(email.value, password.value, company.value, { errorMessage.value = it }, onDone)
    }
}
