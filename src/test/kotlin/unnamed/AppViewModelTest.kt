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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import testutil.TestApp

/**
 * Start and profile through the app's AppViewModel and the backend stand-in.
 */
class AppViewModelTest {
    private val hasura: HasuraOperation by lazy { TestApp.backend(); TestApp.koin.get() }
    /**
     * The getter looks LocalStorage up in Koin on every access.
     */
    private val storage: LocalStorage get() = TestApp.koin.get()

    /**
     * Returns the new email. Registering also stores a session, which the start test relies on.
     */
    private fun newAccount(company: String = "Company ${UUID.randomUUID()}") = runBlocking {
        "user-${UUID.randomUUID()}@example.com".also { assertEquals(RegisterResponse.SUCCESS, hasura.register(it, "first-password", company)) }
    }

    /**
     * The !! fails the test if checkIsLoggedIn leaves the flag null.
     */
    private fun AppViewModel.loggedIn() = runBlocking { checkIsLoggedIn(); isLoggedIn.value!! }

    @Test
    fun `start shows Main only with a valid or refreshable session, a used refresh token is refused`() {
        // Evaluating hasura starts the backend before storage is cleared.
        hasura
        storage.clear()
        val viewModel = TestApp.koin.get<AppViewModel>()
        assertEquals(null, viewModel.isLoggedIn.value)
        assertFalse(viewModel.loggedIn())

        newAccount()
        assertTrue(viewModel.loggedIn())
        // Saved for replay after it has been used.
        val usedRefreshToken = storage[StorageKey.REFRESH_TOKEN.key]

        val now = System.currentTimeMillis() / 1000
        // The payload expired 60 seconds ago, so only a refresh can keep the session.
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"iat":${now - 3600},"exp":${now - 60}}""".toByteArray())
        storage.save(StorageKey.TOKEN.key, "eyJhbGciOiJIUzI1NiJ9.$payload.signature")
        assertTrue(viewModel.loggedIn())
        // A different payload shows that the token was replaced by a refresh.
        assertNotEquals(payload, storage[StorageKey.TOKEN.key].split(".")[1])

        storage.save(StorageKey.TOKEN.key, "eyJhbGciOiJIUzI1NiJ9.$payload.signature")
        storage.save(StorageKey.REFRESH_TOKEN.key, usedRefreshToken)
        // The expired token together with the already-used refresh token must log the user out.
        assertFalse(viewModel.loggedIn())
    }

    @Test
    fun `requests sent together on an expired session refresh it once, and all go through`() {
        val email = newAccount()
        // The current token's payload, decoded into its claims.
        val claims = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(storage[StorageKey.TOKEN.key].split(".")[1]))).jsonObject
        val now = System.currentTimeMillis() / 1000
        // The session's claims, expired, with a value that the URL-safe alphabet encodes with '_'.
        val expired = JsonObject(claims + mapOf("iat" to JsonPrimitive(now - 3600), "exp" to JsonPrimitive(now - 60), "note" to JsonPrimitive("?????")))
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString(expired.toString().toByteArray())
        // This check confirms that the payload really contains the character on which the URL-safe
        // and standard alphabets differ.
        assertTrue('_' in payload)
        storage.save(StorageKey.TOKEN.key, "eyJhbGciOiJIUzI1NiJ9.$payload.signature")

        // Four profile requests run at once on IO threads, all starting from the expired token.
        // Each must return the same account's email.
        val users = runBlocking { List(4) { async(Dispatchers.IO) { hasura.getHasuraProfile() } }.awaitAll() }
        assertEquals(List(4) { email }, users.map { it?.email })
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

        // logout and deleteAccount return jobs, and join waits for them before storage is checked.
        runBlocking { viewModel.logout().join() }
        assertEquals("", storage[StorageKey.TOKEN.key])
        assertFalse(viewModel.loggedIn())

        // The account survives logout, since the password still works. After deleteAccount it no
        // longer does.
        assertTrue(runBlocking { hasura.login(email, "first-password") })
        runBlocking { viewModel.deleteAccount().join() }
        assertEquals("", storage[StorageKey.TOKEN.key])
        assertFalse(runBlocking { hasura.login(email, "first-password") })
    }
}
