/*
 * Runs forgot-password and the password change by deep link through ResetPasswordViewModel against
 * the backend stub. A reset for a registered email succeeds, and the stub records a mail whose
 * link carries a ticket. That ticket, passed to changePassword with a new password, signs in and
 * makes the new password work, while an unknown email or a bad ticket fails. done turns the view
 * model's two callbacks into a Boolean within 15 seconds.
 */
package ui.login.reset

import data.dao.HasuraOperation
import data.models.LocalStorage
import data.models.RegisterResponse
import data.models.StorageKey
import java.io.File
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import testutil.TestApp

/**
 * Forgot password and change password by the mailed deep link, through the app's
 * ResetPasswordViewModel and the backend stand-in.
 */
class ResetPasswordViewModelTest {
    private val viewModel by lazy { TestApp.koin.get<ResetPasswordViewModel>() }
    /**
     * A getter, so each read resolves LocalStorage from Koin again.
     */
    private val storage: LocalStorage get() = TestApp.koin.get()

    private fun done(action: (onDone: () -> Unit, onError: () -> Unit) -> Unit): Boolean = runBlocking {
        val result = CompletableDeferred<Boolean>()
        action({ result.complete(true) }, { result.complete(false) })
        withTimeout(15_000) { result.await() }.also { assertFalse(viewModel.isLoading.value) }
    }

    /**
     * The backend stub is started before the random address is registered.
     */
    private fun newAccount() = "user-${UUID.randomUUID()}@example.com".also {
        TestApp.backend()
        assertEquals(RegisterResponse.SUCCESS, runBlocking { TestApp.koin.get<HasuraOperation>().register(it, "first-password", "Acme") })
    }

    // The reset link the stand-in "mailed" (its saved state keeps the mails).
    private fun mailedLink(email: String) = Json.parseToJsonElement(File("stubs/backend.state.json").readText())
        .jsonObject["mails"]!!.jsonArray.map { it.jsonObject }.last { it["to"]!!.jsonPrimitive.content == email }["link"]!!.jsonPrimitive.content

    @Test
    fun `a reset sends the mail and keeps the email for the change`() {
        val email = newAccount()
        // An address with no account must fail.
        assertFalse(done { ok, error -> viewModel.resetPassword("nobody-${UUID.randomUUID()}@example.com", ok, error) })
        assertTrue(done { ok, error -> viewModel.resetPassword(email, ok, error) })
        assertTrue(mailedLink(email).startsWith("bxtApp://resetPassword?ticket="))
        viewModel.getTemporaryEmail()
        // getTemporaryEmail fills temporaryEmail with the address the reset was asked for.
        assertEquals(email, viewModel.temporaryEmail.value)
    }

    @Test
    fun `the ticket of the deep link changes the password and signs in, a bad ticket fails`() {
        val email = newAccount()
        assertTrue(done { ok, error -> viewModel.resetPassword(email, ok, error) })
        // The ticket is the link's ticket parameter, cut at any parameter that follows it.
        val ticket = mailedLink(email).substringAfter("ticket=").substringBefore("&")
        // The token is emptied, so the non-empty check below shows that the change itself signed
        // in.
        storage.save(StorageKey.TOKEN.key, "")

        assertFalse(done { ok, error -> viewModel.changePassword("bad-ticket", email, "new-password", ok, error) })
        assertTrue(done { ok, error -> viewModel.changePassword(ticket, email, "new-password", ok, error) })
        assertTrue(storage[StorageKey.TOKEN.key].isNotEmpty())
        assertTrue(runBlocking { TestApp.koin.get<HasuraOperation>().login(email, "new-password") })
    }
}
