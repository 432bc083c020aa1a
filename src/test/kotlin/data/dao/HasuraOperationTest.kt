package data.dao

import com.mohamedrejeb.calf.io.KmpFile
import data.models.Feedback
import data.models.LocalStorage
import data.models.RatingEnum
import data.models.RegisterResponse
import data.models.StorageKey
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.koin.core.qualifier.named
import testutil.TestApp

/**
 * The app's HasuraOperation against the backend stand-in (stubs/backend.py).
 */
class HasuraOperationTest {
    private val hasura: HasuraOperation by lazy { TestApp.backend(); TestApp.koin.get() }
    private val storage: LocalStorage get() = TestApp.koin.get()

    private suspend fun newAccount(company: String = "Company ${UUID.randomUUID()}"): String {
        val email = "user-${UUID.randomUUID()}@example.com"
        assertEquals(RegisterResponse.SUCCESS, hasura.register(email, PASSWORD, company))
        return email
    }

    // The stand-in's saved state (its "mails", the feedback it received).
    private fun standInState(key: String) =
        Json.parseToJsonElement(File("stubs/backend.state.json").readText()).jsonObject[key]!!.jsonArray.map { it.jsonObject }

    private fun JsonObject.text(key: String) = this[key]!!.jsonPrimitive.content

    // Unsigned, but enough for the app, which reads the expiry without checking the signature.
    private fun expiredToken(): String {
        val now = System.currentTimeMillis() / 1000
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"iat":${now - 3600},"exp":${now - 60}}""".toByteArray())
        return "eyJhbGciOiJIUzI1NiJ9.$payload.signature"
    }

    @Test
    fun `sign up, sign in, profile and account deletion`() = runBlocking {
        val email = newAccount("Acme")
        assertEquals(RegisterResponse.EMAIL_ALREADY_EXISTS, hasura.register(email, "other-password", "Acme"))
        assertFalse(hasura.login(email, "wrong-password"))
        assertTrue(hasura.login(email, PASSWORD))
        assertTrue(hasura.checkLoginValidity())

        val profile = hasura.getHasuraProfile()!!
        assertEquals(email, profile.email)
        assertEquals("Acme", profile.profiles!!.first().company.name)
        assertEquals("user", hasura.getProfileFromBearer()!!.claims.defaultRole)

        assertTrue(hasura.deleteUser())
        assertFalse(hasura.login(email, PASSWORD))
    }

    @Test
    fun `an expired access token is refreshed, and a used refresh token is refused`() = runBlocking {
        newAccount()
        val usedRefreshToken = storage[StorageKey.REFRESH_TOKEN.key]
        storage.save(StorageKey.TOKEN.key, expiredToken())
        assertTrue(hasura.checkLoginValidity())
        assertTrue(hasura.locallyValidateJWTToken())
        assertNotEquals(usedRefreshToken, storage[StorageKey.REFRESH_TOKEN.key])

        // Backend requests refresh the token themselves before they are sent.
        storage.save(StorageKey.TOKEN.key, expiredToken())
        assertTrue(hasura.getAvailableBXT5Images().isNotEmpty())
        assertTrue(hasura.locallyValidateJWTToken())

        storage.save(StorageKey.TOKEN.key, expiredToken())
        storage.save(StorageKey.REFRESH_TOKEN.key, usedRefreshToken)
        assertFalse(hasura.checkLoginValidity())
    }

    @Test
    fun `password reset by the mailed ticket`() = runBlocking {
        val email = newAccount()
        assertFalse(hasura.resetPassword("nobody-${UUID.randomUUID()}@example.com"))
        assertTrue(hasura.resetPassword(email))
        assertEquals(email, hasura.getTemporaryEmail())

        val link = standInState("mails").last { it.text("to") == email }.text("link")
        assertTrue(link.startsWith("bxtApp://resetPassword?ticket="), link)
        val ticket = link.substringAfter("ticket=").substringBefore("&")
        assertFalse(hasura.changePassword("not-a-ticket", email, "new-password"))
        assertTrue(hasura.changePassword(ticket, email, "new-password"))
        assertTrue(hasura.locallyValidateJWTToken())
        assertFalse(hasura.login(email, PASSWORD))
        assertTrue(hasura.login(email, "new-password"))
        // A ticket is used once.
        assertFalse(hasura.changePassword(ticket, email, "third-password"))
    }

    @Test
    fun `templates are listed, created, updated, shared with the company, cloned by code and deleted`() = runBlocking {
        val company = "Company ${UUID.randomUUID()}"
        newAccount(company)
        val owner = hasura.getProfileFromBearer()!!.claims
        val system = hasura.getTemplateConfiguration().toList().last().single { it.systemConfiguration }
        assertFalse(system.canBeDeleted(owner.userId))

        val id = hasura.createNewTemplateConfiguration("Mine", null, system.configuration).id
        assertEquals(id, hasura.updateTemplateConfiguration(id, "Shared", owner.companyId, system.configuration)?.id)
        val shared = hasura.getTemplateConfiguration().toList().last().single { it.id == id }
        assertEquals("Shared", shared.name)
        assertTrue(shared.isCompanyShared && shared.canBeDeleted(owner.userId))
        assertEquals(shared, hasura.getTemplateConfigurationById(id))
        val code = hasura.generateCodeForTemplate(id)
        assertEquals(6, code.length)

        // A colleague sees it but can't delete it; someone of another company doesn't see it.
        newAccount(company)
        assertTrue(hasura.getTemplateConfiguration().toList().last().any { it.id == id })
        assertNull(hasura.deleteTemplateConfiguration(id))
        newAccount()
        assertFalse(hasura.getTemplateConfiguration().toList().last().any { it.id == id })

        assertNull(hasura.cloneTemplateByShareCode("NOCODE"))
        val cloneId = hasura.cloneTemplateByShareCode(code.lowercase())!!
        val clone = hasura.getTemplateConfiguration().toList().last().single { it.id == cloneId }
        assertEquals(shared.configuration, clone.configuration)
        assertTrue(clone.isMine(hasura.getProfileFromBearer()!!.claims.userId))
        assertEquals(cloneId, hasura.deleteTemplateConfiguration(cloneId)?.id)
        assertFalse(hasura.getTemplateConfiguration().toList().last().any { it.id == cloneId })
    }

    @Test
    fun `feedback waits in its store until it can be sent`() = runBlocking {
        val store = TestApp.koin.get<PersistOperation<Feedback>>(named("feedbackOperation"))
        val comment = "comment ${UUID.randomUUID()}"
        storage.clear()
        store.add(Feedback(RatingEnum.GOOD, 4, 5, comment))
        hasura.processAwaitingFeedback()
        assertEquals(1, store.getAll().size)

        newAccount()
        hasura.processAwaitingFeedback()
        assertTrue(store.getAll().isEmpty())
        val sent = standInState("feedback").single { it.text("comment") == comment }
        assertEquals(listOf("GOOD", "4", "5"), listOf("satisfaction", "question2Rating", "question3Rating").map { sent.text(it) })
    }

    @Test
    fun `firmware lists, current version and image download`() = runBlocking {
        newAccount()
        val images = hasura.getAvailableCameraImages()
        assertEquals(images.sortedByDescending { it.id }, images)
        assertTrue(hasura.getAvailableBXT5Images().isNotEmpty())
        val current = hasura.getAndUpdateLastVersionForCameraFirmware()
        assertEquals(images.single { it.currentToUse }.version, current)
        assertEquals(current, storage[StorageKey.LAST_VERSION_OF_FIRMWARE.key])

        val folder = Files.createTempDirectory("firmware").toFile()
        var progress = 0f
        hasura.downloadImage(images.first(), KmpFile(folder)) { progress = it }
        assertTrue(File(folder, images.first().name).length() > 100_000)
        assertTrue(progress > 0.03f)

        // A failed download leaves no partial file.
        val missing = images.first().copy(fileId = "missing", version = "0.0.1")
        assertFails { hasura.downloadImage(missing, KmpFile(folder)) {} }
        assertFalse(File(folder, missing.name).exists())
    }

    private companion object {
        const val PASSWORD = "first-password"
    }
}
