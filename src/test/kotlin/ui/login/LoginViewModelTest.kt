/*
 * Logs in through LoginViewModel against the backend stub with a freshly registered account. A
 * wrong password must give error text and leave no stored token; the right password must store
 * one.
 */
package ui.login

import data.dao.HasuraOperation
import data.models.LocalStorage
import data.models.RegisterResponse
import data.models.StorageKey
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import testutil.TestApp

/**
 * Log in through the app's LoginViewModel and the backend stand-in.
 */
class LoginViewModelTest {
    // What the screen gets back: null when done, else the error text.
    private fun LoginViewModel.result(email: String, password: String): String? = runBlocking {
        // login reports through two callbacks; the deferred merges them into one awaited value,
        // null on success.
        val result = CompletableDeferred<String?>()
        login(email, password, { result.complete(null) }, { result.complete(it) })
        // The 15 second timeout fails the test if neither callback fires, and isLoading must be
        // false once either one has.
        withTimeout(15_000) { result.await() }.also { assertFalse(isLoading.value) }
    }

    @Test
    fun `valid credentials store the session, a wrong password gives an error text`() {
        TestApp.backend()
        val storage = TestApp.koin.get<LocalStorage>()
        val email = "user-${UUID.randomUUID()}@example.com"
        assertEquals(RegisterResponse.SUCCESS, runBlocking { TestApp.koin.get<HasuraOperation>().register(email, "first-password", "Acme") })
        // Registration signs in, so storage is cleared to start without a token.
        storage.clear()
        val viewModel = TestApp.koin.get<LoginViewModel>()

        assertTrue(viewModel.result(email, "wrong-password")!!.isNotEmpty())
        assertEquals("", storage[StorageKey.TOKEN.key])

        assertEquals(null, viewModel.result(email, "first-password"))
        assertTrue(storage[StorageKey.TOKEN.key].isNotEmpty())
    }
}
