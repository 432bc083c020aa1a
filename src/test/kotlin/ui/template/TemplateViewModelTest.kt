package ui.template

import data.dao.HasuraOperation
import data.dao.PersistOperation
import data.models.RegisterResponse
import data.models.camera.AllCameraConfiguration
import data.models.configuration.TemplateConfiguration
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.koin.core.qualifier.named
import testutil.TestApp
import testutil.await

/**
 * The templates list and editor through the app's TemplateViewModel and the backend stand-in.
 */
class TemplateViewModelTest {
    /**
     * The first access calls TestApp.backend() before taking the HasuraOperation from Koin, so
     * signUp never reaches the backend before that call.
     */
    private val hasura: HasuraOperation by lazy { TestApp.backend(); TestApp.koin.get() }

    /**
     * A random email and, by default, a random company keep tests apart. Two calls in one test
     * therefore give two users in different companies, and the second one holds the session. The
     * !! fails the test if the new session yields no profile.
     */
    private fun signUp(company: String = "Company ${UUID.randomUUID()}") = runBlocking {
        assertEquals(RegisterResponse.SUCCESS, hasura.register("user-${UUID.randomUUID()}@example.com", "a-password", company))
        hasura.getProfileFromBearer()!!.claims
    }

    /**
     * The old state is compared by identity, not equality: only a newly emitted, non-loading state
     * ends the wait. The settled state from before the call would otherwise pass at once.
     */
    private fun TemplateViewModel.reload(): List<TemplateConfiguration> {
        val before = state.value
        getTemplates()
        await { state.value !== before && !state.value.isLoading }
        return state.value.templates
    }

    /**
     * The wait ends only when saveTemplate calls its success callback. A save that never succeeds
     * makes await give up instead.
     */
    private fun TemplateViewModel.save() {
        var saved = false
        saveTemplate { saved = true }
        await { saved }
    }

    /**
     * A missing template fails the test from the not-found callback. Otherwise the wait lasts
     * until the editor state carries this id.
     */
    private fun TemplateViewModel.open(id: String) {
        loadTemplate(id) { fail("template $id not found") }
        await { detailState.value.templateId == id }
    }

    @Test
    fun `the list shows the cached templates first, then the backend's, which it caches`() {
        signUp()
        // The named Koin store that the list uses as its offline cache is seeded with a template
        // the backend does not know.
        val cache = TestApp.koin.get<PersistOperation<TemplateConfiguration>>(named("offlineTemplateOperation"))
        val stale = TemplateConfiguration("stale", "Stale", configuration = AllCameraConfiguration())
        runBlocking { cache.addAll(listOf(stale)) }
        val viewModel = TestApp.koin.get<TemplateViewModel>()
        val seen = CopyOnWriteArrayList<List<String>>()
        val collector = CoroutineScope(Dispatchers.Default)
        // Every emitted state's template names are recorded, so the order of the cached and
        // backend lists can be checked afterwards.
        collector.launch { viewModel.state.collect { seen += it.templates.map { t -> t.name } } }

        // A backend slower than the list's 200 ms debounce lets the cached list show first.
        slowBackend = true
        // The finally block resets the flag even if reload fails, so later tests are not delayed
        // by 400 ms per request.
        val templates = try { viewModel.reload() } finally { slowBackend = false }
        collector.cancel()

        // The backend list includes a system template and replaces the cache: the stale entry is
        // gone.
        assertTrue(templates.any { it.systemConfiguration } && templates.none { it.id == stale.id })
        // Empty lists and repeated emissions are dropped, which leaves exactly two distinct lists:
        // the cached one, then the backend's.
        assertEquals(listOf(listOf("Stale"), templates.map { it.name }), seen.filter { it.isNotEmpty() }.distinct())
        assertEquals(templates, runBlocking { cache.getAll() })
        assertEquals(hasura.getProfileFromBearer(), viewModel.state.value.bearerInformations)
    }

    @Test
    fun `without the backend the list shows the cached templates`() {
        signUp()
        // This first load comes from the backend and fills the cache.
        val templates = TestApp.koin.get<TemplateViewModel>().reload()
        offline = true
        // With offline set, every request throws IOException, so this list can only come from the
        // cache.
        val cached = try { TestApp.koin.get<TemplateViewModel>().reload() } finally { offline = false }
        assertEquals(templates, cached)
    }

    @Test
    fun `a share code clones a template into the list, an unknown code is refused, and the clone can be deleted`() {
        signUp()
        val name = "Shared ${UUID.randomUUID()}"
        val code = runBlocking {
            hasura.generateCodeForTemplate(hasura.createNewTemplateConfiguration(name, null, AllCameraConfiguration()).id)
        }
        // The second sign-up switches the session to a user in another company, who clones the
        // first user's template.
        val userId = signUp().userId
        val viewModel = TestApp.koin.get<TemplateViewModel>()

        // A code the backend does not know must end in the invalid_share_code error, not in a
        // clone.
        viewModel.requestCloneTemplate("ZZ-ZZZ")
        await { viewModel.state.value.error == "invalid_share_code" }

        // The lowercased code must still be accepted. The wait ends once a template with the
        // shared name appears.
        viewModel.requestCloneTemplate(code.lowercase())
        await { viewModel.state.value.templates.any { it.name == name } }
        val clone = viewModel.state.value.templates.single { it.name == name }
        assertTrue(clone.canBeDeleted(userId))
        assertNull(viewModel.state.value.error)

        viewModel.deleteTemplate(clone.id)
        await { viewModel.state.value.templates.none { it.name == name } }
    }

    @Test
    fun `the editor creates a template shared with the company, updates it and generates its share code`() {
        val claims = signUp()
        val viewModel = TestApp.koin.get<TemplateViewModel>()
        // An empty id opens a blank template. The assertion right after it has no wait, so this
        // state is expected at once.
        viewModel.loadTemplate("") { fail("a new template is not loaded") }
        assertTrue(viewModel.detailState.value.canShareTemplateWithCompany)
        viewModel.setName("Dock")
        // Only the first name becomes an area name, as the check on created shows.
        viewModel.addArea("Close", "Far") {}
        viewModel.setCompanyShared(true)
        viewModel.save()

        val created = viewModel.reload().single { it.name == "Dock" }
        // Sharing with the company stores the signed-up user's companyId on the template.
        assertEquals(claims.companyId, created.companyId)
        assertEquals(listOf("Close"), created.configuration.areas.all().map { it.name })

        viewModel.open(created.id)
        assertTrue(viewModel.detailState.value.companyShared)
        viewModel.setName("Dock 2")
        viewModel.setCompanyShared(false)
        viewModel.save()
        val updated = viewModel.reload().single { it.id == created.id }
        assertEquals("Dock 2", updated.name)
        // Unsharing clears the companyId to null.
        assertNull(updated.companyId)

        viewModel.requestGenerateCodeForTemplate(created.id)
        // The wait ends on a 6-character code. The flag checked next must be false once the code
        // is there.
        await { viewModel.detailState.value.sharingCode.length == 6 }
        assertFalse(viewModel.detailState.value.generateSharingCode)
    }

    @Test
    fun `saving a system template saves a copy of the user's own`() {
        signUp()
        val viewModel = TestApp.koin.get<TemplateViewModel>()
        val system = viewModel.reload().first { it.systemConfiguration }
        viewModel.open(system.id)
        // A system template cannot be shared with the company.
        assertFalse(viewModel.detailState.value.canShareTemplateWithCompany)
        viewModel.setName("From system")
        viewModel.save()

        val templates = viewModel.reload()
        // The system template itself is unchanged. Saving it made a second template under the new
        // name with the same configuration.
        assertEquals(system, templates.single { it.id == system.id })
        assertEquals(system.configuration, templates.single { it.name == "From system" }.configuration)
    }

    /**
     * The flags are volatile because the interceptor reads them on the HTTP client's threads while
     * tests set them on the test thread.
     */
    companion object {
        @Volatile
        private var slowBackend = false

        @Volatile
        private var offline = false

        /**
         * The interceptor is added once, when the test class is first loaded. A 400 ms delay
         * outlasts the list's 200 ms debounce, and offline makes every request fail before it is
         * sent.
         */
        init {
            TestApp.koin.get<HttpClient>(named("hasuraClient")).plugin(HttpSend).intercept { request ->
                if (slowBackend) delay(400)
                if (offline) throw IOException("unreachable")
                execute(request)
            }
        }

    }
}
