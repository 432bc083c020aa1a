package ui.login.registration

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
        register(email, "first-password", "Acme", { result.complete(it) }, { result.complete(null) })
        withTimeout(15_000) { result.await() }
    }

    @Test
    fun `a new account stores the session, an existing email is reported`() {
        TestApp.backend()
        val storage = TestApp.koin.get<LocalStorage>()
        storage.clear()
        val viewModel = TestApp.koin.get<RegistrationViewModel>()
        val email = "user-${UUID.randomUUID()}@example.com"

        assertEquals(null, viewModel.result(email))
        assertTrue(storage[StorageKey.TOKEN.key].isNotEmpty())
        assertEquals("EMAIL_ALREADY_EXISTS", viewModel.result(email))
    }
}
