/*
 * Provides the screens for two password flows: asking for a reset email, and setting a new
 * password. Each route gets a ResetPasswordViewModel from Koin, reads its isLoading (and, for the
 * change flow, temporaryEmail) and passes plain values and lambdas down to a form composable. The
 * forms keep their text in remembered state, check it with isValidEmail and isValidPassword, and
 * report a submit only through their callbacks. The routes then turn the ViewModel's success or
 * failure into a dialog, an error message or the caller's onDone and onError.
 */
package ui.login.reset

import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.an_error_occurred
import garsarel.composeapp.generated.resources.change_password_button
import garsarel.composeapp.generated.resources.change_password_description
import garsarel.composeapp.generated.resources.email_label
import garsarel.composeapp.generated.resources.password_label
import garsarel.composeapp.generated.resources.reset_password_button
import garsarel.composeapp.generated.resources.reset_password_description
import garsarel.composeapp.generated.resources.reset_password_success_content
import garsarel.composeapp.generated.resources.reset_password_success_title
import garsarel.composeapp.generated.resources.toggle_visibility
import ui.components.BxOutlinedTextField
import ui.components.Button
import ui.components.Dialog
import ui.components.ScaffoldWithMessage
import utils.isValidEmail
import utils.isValidPassword

/**
 * Wires the change-password form to the ViewModel. The ViewModel's temporaryEmail is collected as
 * the form's initialEmail, and each submit calls changePassword with ticket and the entered
 * values.
 */
@Composable
fun ChangePasswordRoute(ticket: String, type: String, onDone: () -> Unit, onError: () -> Unit) {
    val changePasswordViewModel = koinViewModel<ResetPasswordViewModel>()
    val temporaryEmail = changePasswordViewModel.temporaryEmail.collectAsStateWithLifecycle()
    // Keyed on Unit, so getTemporaryEmail runs once each time this route enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        changePasswordViewModel.getTemporaryEmail()
    }
    val isLoading = changePasswordViewModel.isLoading.value
    // The form calls back with (password, email), and this lambda reorders them into
    // changePassword(ticket, email, password).
    ChangePassword(isLoading = isLoading, initialEmail = temporaryEmail.value, onDone = { password, email ->
        changePasswordViewModel.changePassword(ticket, email, password, onDone = {
            onDone()
        }, onError = {
            onError()
        })
    })
}

/**
 * Keeps the error text and a done flag in local state. A success sets done, which shows the dialog
 * over the form, and a failure sets the error text.
 */
@Composable
fun ResetPasswordRoute(onDone: () -> Unit) {
    val resetPasswordViewModel = koinViewModel<ResetPasswordViewModel>()
    val message = remember { mutableStateOf("") }
    // Resolved here during composition because stringResource is composable and cannot be called
    // inside the non-composable onError callback.
    val anErrorOccurred = stringResource(Res.string.an_error_occurred)
    var done by remember { mutableStateOf(false) }
    // Nothing in this route sets done back to false, so the dialog stays composed after confirming
    // for as long as this route is shown.
    if (done)
        Dialog(title = stringResource(Res.string.reset_password_success_title),
            content = stringResource(Res.string.reset_password_success_content),
            onConfirm = {
                onDone()
        })
    ResetPassword(resetPassword = { email ->
        // Clears any earlier message so the same failure is shown again.
        message.value = ""
        resetPasswordViewModel.resetPassword(email, onDone = {
            done = true
        }, onError = {
            message.value = anErrorOccurred
        })
    }, isLoading = resetPasswordViewModel.isLoading.value, errorMessage = message.value)
}

/**
 * A single email form. It submits through the IME Next action when the address is valid, or
 * through the button.
 */
@Composable
fun ResetPassword(resetPassword: (String) -> Unit, isLoading: Boolean = false, errorMessage: String) {
    // Kept with remember rather than rememberSaveable, so the typed address lasts across
    // recompositions but not across recreation of the composition.
    var email by remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    ScaffoldWithMessage(errorMessage = errorMessage) {
        Text(text = stringResource(Res.string.reset_password_description), modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp))
        // isError is recomputed from the current text on every recomposition. Pressing Next clears
        // focus and then submits only a valid address.
        BxOutlinedTextField(
            value = email, label = {
                Text(stringResource(Res.string.email_label))
            }, modifier = Modifier.fillMaxWidth(),
            testTag = "emailField",
            onValueChange = { email = it }, enabled = !isLoading, maxLines = 1, isError = !isValidEmail(email), keyboardOptions =
                KeyboardOptions(keyboardType = KeyboardType.Email, imeAction =
                ImeAction.Next), keyboardActions = KeyboardActions(onNext = {
                    focusManager.clearFocus()
                    if (isValidEmail(email)) resetPassword(email)
                    })
        )

        // Weighted spacer that takes the leftover space, so the button sits at the end of the
        // layout.
        Spacer(Modifier.weight(1f))

        // Enabled only for a non-empty, valid address while no request is loading, so repeated
        // taps during a request are ignored.
        Button(
            modifier = Modifier.fillMaxWidth().testTag("loginButton"), onClick = { resetPassword(email) }, text = stringResource(Res.string.reset_password_button), loading = isLoading, enabled = email.isNotEmpty() && isValidEmail(email) && !isLoading
            )
        }
    }

/**
 * A form for the email, a new password and its repeat. Focus moves field to field with Next, and
 * it submits (password, email) from the confirm field's keyboard action or from the button.
 */
@Composable
fun ChangePassword(isLoading: Boolean, initialEmail: String, onDone: (String, String) -> Unit) {
    var email by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var repeatNewPassword by remember { mutableStateOf("") }
    // Each password field has its own visibility flag, so one can be revealed without the other.
    var passwordVisible by remember { mutableStateOf(false) }
    var repeatPasswordVisible by remember { mutableStateOf(false) }
    // The IME Next actions use these: email moves to the password field, and password moves to the
    // confirm field.
    val passwordFocusRequester = remember { FocusRequester() }
    val focusRequester = remember { FocusRequester() }
    // onClose empties message, which lets ScaffoldWithMessage clear whatever message it is
    // showing.
    ScaffoldWithMessage(errorMessage = message, true, onClose = { message = "" }) {
        Text(text = stringResource(Res.string.change_password_description), modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp))
        // Prefill the email field with the address provided by the caller
        LaunchedEffect(initialEmail) {
            email = initialEmail
        }
        BxOutlinedTextField(
            value = email, label = {
                Text(stringResource(Res.string.email_label))
            }, modifier = Modifier.fillMaxWidth(),
            testTag = "emailField",
            onValueChange = { email = it }, enabled = initialEmail.isEmpty(), maxLines = 1, isError = !isValidEmail(email), keyboardOptions =
                KeyboardOptions(keyboardType = KeyboardType.Email, imeAction =
                ImeAction.Next), keyboardActions = KeyboardActions(onNext = {
                    passwordFocusRequester.requestFocus()
                    })
        )

        Spacer(Modifier.padding(top = 16.dp))
        // Marked as an error whenever isValidPassword rejects the current text. The trailing icon
        // switches between masked and plain text.
        BxOutlinedTextField(
            value = newPassword, label = {
                Text(stringResource(Res.string.password_label))
            }, modifier = Modifier.fillMaxWidth().focusRequester(passwordFocusRequester),
            testTag = "passwordField",
            onValueChange = { newPassword = it }, enabled = !isLoading, maxLines = 1, isError = !isValidPassword(newPassword), trailingIcon =
                {
                    IconButton(onClick = {
                        passwordVisible = !passwordVisible
                        }) {
                        Icon(imageVector = if (passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility, contentDescription =
                            stringResource(Res.string.toggle_visibility))
                        }
                    }, keyboardOptions =
                KeyboardOptions(keyboardType = KeyboardType.Password, imeAction =
                ImeAction.Next), keyboardActions = KeyboardActions(onNext = {
                    focusRequester.requestFocus()
                    }), visualTransformation =
                if (passwordVisible)
                    VisualTransformation.None
                else
                    PasswordVisualTransformation()
        )
        Spacer(Modifier.padding(top = 16.dp))
        // Same as the password field but without isError. A difference from the new password is
        // reported by the message below instead.
        BxOutlinedTextField(
            value = repeatNewPassword, label = {
                Text(stringResource(Res.string.password_label))
            }, modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
            testTag = "confirmPasswordField",
            onValueChange = { repeatNewPassword = it }, enabled = !isLoading, maxLines = 1, trailingIcon =
                {
                    IconButton(onClick = {
                        repeatPasswordVisible = !repeatPasswordVisible
                        }) {
                        Icon(imageVector = if (repeatPasswordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility, contentDescription =
                            stringResource(Res.string.toggle_visibility))
                        }
                    }, keyboardOptions =
                KeyboardOptions(keyboardType = KeyboardType.Password, imeAction =
                ImeAction.Next),
            keyboardActions = KeyboardActions(onDone = {
                    onDone(newPassword, email)
                    }), visualTransformation =
                if (repeatPasswordVisible)
                    VisualTransformation.None
                else
                    PasswordVisualTransformation()
        )
        // Shown only when both fields are filled and differ. For example, "abc" with "" stays
        // hidden, and "abc" with "abd" shows it.
        AnimatedVisibility(visible = newPassword.isNotEmpty() && repeatNewPassword.isNotEmpty() && newPassword != repeatNewPassword,
            content = ResetPasswordComposables.passwordMismatchMessage)

        Spacer(Modifier.weight(1f))

        // Enabled only when both passwords are non-empty, valid and equal, the email is valid, and
        // nothing is loading. For example, "Secret1" and "Secret1" with a valid address enables
        // it, while "Secret1" and "Secret2" does not.
        Button(
            modifier = Modifier.fillMaxWidth().testTag("resetButton"), onClick = { onDone(newPassword, email) }, text = stringResource(Res.string.change_password_button), loading = isLoading, enabled = newPassword.isNotEmpty() && isValidPassword(newPassword) && repeatNewPassword.isNotEmpty() && isValidPassword(repeatNewPassword) && newPassword == repeatNewPassword && isValidEmail(
                email) && !isLoading
            )
        }
    }
