package unnamed

import data.dao.HasuraOperation
import data.models.LocalStorage
import data.models.RegisterResponse
import data.models.StorageKey
import java.util.Base64
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import testutil.TestApp

/**
 * Start and profile through the app's AppViewModel and the backend stand-in.
 */
class AppViewModelTest {
    private val hasura: HasuraOperation by lazy { TestApp.backend(); TestApp.koin.get() }
    private val storage: LocalStorage get() = TestApp.koin.get()

    private fun newAccount(company: String = "Company ${UUID.randomUUID()}") = runBlocking {
        "user-${UUID.randomUUID()}@example.com".also { assertEquals(RegisterResponse.SUCCESS, hasura.register(it, "first-password", company)) }
    }

    private fun AppViewModel.loggedIn() = runBlocking { checkIsLoggedIn(); isLoggedIn.value!! }

    @Test
    fun `start shows Main only with a valid or refreshable session, a used refresh token is refused`() {
        hasura
        storage.clear()
        val viewModel = TestApp.koin.get<AppViewModel>()
        assertEquals(null, viewModel.isLoggedIn.value)
        assertFalse(viewModel.loggedIn())

        newAccount()
        assertTrue(viewModel.loggedIn())
        val usedRefreshToken = storage[StorageKey.REFRESH_TOKEN.key]

        val now = System.currentTimeMillis() / 1000
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"iat":${now - 3600},"exp":${now - 60}}""".toByteArray())
        storage.save(StorageKey.TOKEN.key, "eyJhbGciOiJIUzI1NiJ9.$payload.signature")
        assertTrue(viewModel.loggedIn())
        assertNotEquals(payload, storage[StorageKey.TOKEN.key].split(".")[1])

        storage.save(StorageKey.TOKEN.key, "eyJhbGciOiJIUzI1NiJ9.$payload.signature")
        storage.save(StorageKey.REFRESH_TOKEN.key, usedRefreshToken)
        assertFalse(viewModel.loggedIn())
    }

    @Test
    fun `profile shows the user, log out clears the session, deleting the account removes it`() {
        val email = newAccount("Acme")
        val viewModel = TestApp.koin.get<AppViewModel>()
        viewModel.getProfile()
        runBlocking { viewModel.getHasuraUser() }
        assertEquals("user", viewModel.currentUser.value!!.claims.defaultRole)
        assertEquals(email, viewModel.currentUserHasura.value!!.email)
        assertEquals("Acme", viewModel.currentUserHasura.value!!.profiles!!.first().company.name)

        runBlocking { viewModel.logout().join() }
        assertEquals("", storage[StorageKey.TOKEN.key])
        assertFalse(viewModel.loggedIn())

        assertTrue(runBlocking { hasura.login(email, "first-password") })
        runBlocking { viewModel.deleteAccount().join() }
        assertEquals("", storage[StorageKey.TOKEN.key])
        assertFalse(runBlocking { hasura.login(email, "first-password") })
    }
}
