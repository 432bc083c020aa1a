/*
 * Checks the firmware image browser against the backend stub. For each image type, the view
 * model's list must equal what HasuraOperation returns. A download must write exactly the bytes
 * the firmware endpoint serves into a folder that did not exist, and report progress while it
 * runs. An unknown file id must set an error and leave no file. Each test first registers a fresh
 * random account, so its calls run signed in.
 */
package ui.browseForUpdateImage

import com.mohamedrejeb.calf.io.KmpFile
import data.dao.HasuraOperation
import data.models.RegisterResponse
import data.models.update.AvailableImageBin
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.koin.core.qualifier.named
import testutil.TestApp
import testutil.await
import unnamed.firmwareEndpoint

/**
 * The firmware download screen through the app's view model and the backend stand-in.
 */
class BrowseForUpdateImageViewModelTest {
    /**
     * Lazy, so the backend stub is listening before HasuraOperation is resolved from Koin.
     */
    private val hasura: HasuraOperation by lazy { TestApp.backend(); TestApp.koin.get() }

    private fun signedIn(): BrowseForUpdateImageViewModel {
        // A random email keeps registration from clashing with accounts made by earlier runs. The
        // view model is taken from Koin only after the account exists.
        runBlocking { assertEquals(RegisterResponse.SUCCESS, hasura.register("user-${UUID.randomUUID()}@example.com", "a-password", "Acme")) }
        return TestApp.koin.get()
    }

    private fun BrowseForUpdateImageViewModel.images(): List<AvailableImageBin> {
        // Requires a finished and non-empty load, so an empty list from a load still in progress
        // is never returned.
        await { !state.value.isLoading && state.value.availableImages.isNotEmpty() }
        return state.value.availableImages
    }

    @Test
    fun `each image type lists the backend's images of that type`() {
        val viewModel = signedIn()
        viewModel.getAvailableImages()
        val camera = viewModel.images()
        assertEquals(runBlocking { hasura.getAvailableCameraImages() }, camera)

        viewModel.changeMode(BrowseUpdateImageType.BXT5)
        // Waits for the list to change first, because images() alone could return at once with the
        // camera list still shown.
        await { viewModel.state.value.availableImages != camera }
        assertEquals(runBlocking { hasura.getAvailableBXT5Images() }, viewModel.images())
    }

    @Test
    fun `an image downloads whole into the picked folder, created if new, with progress, and a failed one leaves no file`() {
        val viewModel = signedIn()
        viewModel.getAvailableImages()
        val image = viewModel.images().first()
        // The subfolder is named but never created, so the download itself must create it.
        val folder = File(Files.createTempDirectory("firmware").toFile(), "typed in the picker")
        val seen = CopyOnWriteArrayList<BrowseForUpdateImageState>()
        val collector = CoroutineScope(Dispatchers.Default)
        // Collecting on another dispatcher records every intermediate state, because the final
        // state no longer shows isDownloading or partial progress.
        collector.launch { viewModel.state.collect { seen += it } }

        viewModel.downloadImage(image, KmpFile(folder))
        // Waiting for a state with isDownloading before waiting for it to clear stops the check
        // from passing before the download has begun.
        await { seen.any { it.isDownloading } && !viewModel.state.value.isDownloading }
        collector.cancel()
        val expected = runBlocking {
            TestApp.koin.get<HttpClient>(named("hasuraClient")).get("$firmwareEndpoint/v1/files/${image.fileId}").readRawBytes()
        }
        assertContentEquals(expected, File(folder, image.name).readBytes())
        assertTrue(seen.any { it.isDownloading && it.progress > 0f })
        assertEquals("", viewModel.state.value.error)

        // An unknown fileId makes the download fail; the error must be set and no partial file
        // left behind.
        viewModel.downloadImage(AvailableImageBin(fileId = "missing", version = "0.0.0"), KmpFile(folder))
        await { viewModel.state.value.error.isNotEmpty() && !viewModel.state.value.isDownloading }
        assertFalse(File(folder, "0.0.0.bin").exists())
    }
}
