/*
 * Registers accounts through RegistrationViewModel against the backend stub, and drives
 * RegistrationScreen with a recording fake view model to check when the Done key on the company
 * field submits. A new email registers and stores a token; the same email again gives the
 * EMAIL_ALREADY_EXISTS code.
 */
package ui.login.registration

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import data.models.LocalStorage
import data.models.StorageKey
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import testutil.TestApp

/**
 * Register an account through the app's RegistrationViewModel and the backend stand-in.
 */
class RegistrationViewModelTest {
    // What the screen gets back: null when done, else the message code ScaffoldWithMessage translates.
    private fun RegistrationViewModel.result(email: String): String? = runBlocking {
        val result = CompletableDeferred<String?>()
        // Unlike login, register takes onError before onDone, so error text completes the deferred
        // with that text and success completes it with null.
        register(email, "first-password", "Acme", { result.complete(it) }, { result.complete(null) })
        withTimeout(15_000) { result.await() }
    }

    @Test
    fun `a new account stores the session, an existing email is reported`() {
        TestApp.backend()
        val storage = TestApp.koin.get<LocalStorage>()
        // Cleared first, so the token checked below can only come from this registration.
        storage.clear()
        val viewModel = TestApp.koin.get<RegistrationViewModel>()
        val email = "user-${UUID.randomUUID()}@example.com"

        assertEquals(null, viewModel.result(email))
        assertTrue(storage[StorageKey.TOKEN.key].isNotEmpty())
        // Reusing the same email gives the error code instead of a session.
        assertEquals("EMAIL_ALREADY_EXISTS", viewModel.result(email))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the keyboard's Done on the company submits only what the button accepts`() = runComposeUiTest {
        val registered = mutableListOf<String>()
        // The fake only records the email and never calls its callbacks.
        val viewModel = object : IRegistrationViewModel {
            override fun register(email: String, password: String, company: String, onError: (String) -> Unit, onDone: () -> Unit) {
                registered += email
            }
        }
        setContent { RegistrationScreen(viewModel, isLoading = false) {} }
        onNodeWithTag("registerEmailField").performTextInput("user@example.com")
        onNodeWithTag("registerPasswordField").performTextInput("first-password")
        onNodeWithTag("registerCompanyField").performTextInput("Acme")
        // With every field filled but the terms checkbox unticked, Done submits nothing.
        onNodeWithTag("registerCompanyField").performImeAction()
        assertEquals(listOf(), registered)

        onNodeWithTag("cguCheckbox").performClick()
        // The checkbox is now ticked, but an email without a dotted domain still blocks
        // submission.
        onNodeWithTag("registerEmailField").performTextReplacement("user@example")
        onNodeWithTag("registerCompanyField").performImeAction()
        assertEquals(listOf(), registered)

        onNodeWithTag("registerEmailField").performTextReplacement("user@example.com")
        onNodeWithTag("registerCompanyField").performImeAction()
        // Only once every field is valid does Done submit, and it submits exactly once.
        assertEquals(listOf("user@example.com"), registered)
    }
}
