/*
 * Holds the text composables of the reset and change password screens: the field labels and the
 * mismatch message. All of them read their text from string resources, so they follow the locale.
 * @JvmField exposes each as a plain static field on the JVM instead of through a getter. The
 * mismatch message is red, centred and full width, with 18 dp above and below.
 */
package ui.login.reset

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.register_email
import garsarel.composeapp.generated.resources.change_password_input
import garsarel.composeapp.generated.resources.change_password_input_confirm
import garsarel.composeapp.generated.resources.password_does_not_match
import org.jetbrains.compose.resources.stringResource
import unnamed.red900

/**
 * Each lambda is created once and held in this object, so callers passing it get the same instance
 * on every recomposition.
 */
@Suppress("ktlint:standard:function-naming")
internal object ResetPasswordComposables {
    /**
     * Label of the email field, reusing the register_email string.
     */
    @JvmField
    val emailLabel: @Composable () -> Unit = {
        Text(stringResource(Res.string.register_email))
    }

    /**
     * Shows the same string as emailLabel but is a separate instance.
     */
    @JvmField
    val emailLabelSecondary: @Composable () -> Unit = {
        Text(stringResource(Res.string.register_email))
    }

    /**
     * Label of the new password field.
     */
    @JvmField
    val passwordLabel: @Composable () -> Unit = {
        Text(stringResource(Res.string.change_password_input))
    }

    /**
     * Label of the field that repeats the new password.
     */
    @JvmField
    val passwordConfirmLabel: @Composable () -> Unit = {
        Text(stringResource(Res.string.change_password_input_confirm))
    }

    /**
     * The AnimatedVisibilityScope receiver lets this be passed directly as AnimatedVisibility
     * content.
     */
    @JvmField
    val passwordMismatchMessage: @Composable AnimatedVisibilityScope.() -> Unit = {
        Text(
            text = stringResource(Res.string.password_does_not_match),
            modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
            color = red900,
            textAlign = TextAlign.Center
        )
    }
}
