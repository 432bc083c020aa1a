/*
 * Drives ConnectViewModel against the OSD box stub. It covers connecting and confirming the code
 * the box shows, and detecting a device from the scan screen. It checks failure, and counted
 * retries, on a network where every request fails. A file is uploaded and found again in the box's
 * configuration zip, and videos are downloaded with subtitle files. It also checks how the bottom
 * action sheet handles taps. awaitStep polls currentStep until a state matches and returns that
 * state; connectedToOsdBox builds on it.
 */
package ui.connect

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetScaffoldState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.material3.rememberStandardBottomSheetState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.mohamedrejeb.calf.io.KmpFile
import data.dao.CameraOperation
import data.dao.HasuraOperation
import data.dao.NetworkOperation
import data.models.ConnectedObjectDevice
import data.models.RegisterResponse
import data.models.UpdateTypes
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.util.UUID
import java.util.zip.ZipFile
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import testutil.TestApp
import testutil.await
import ui.components.BottomSheet
import ui.scan.ScanViewModel

/**
 * The connect flow and the OSD box screen's actions, through the app's ConnectViewModel and the
 * OSD box stand-in (stubs/osd_box.py).
 */
class ConnectViewModelTest {

    private fun connectedToOsdBox(): ConnectViewModel {
        TestApp.osdBox()
        val viewModel = TestApp.koin.get<ConnectViewModel>()
        viewModel.tryConnect()
        // confirmCode is called only after Connected is reached, so a device and its code are
        // known by then.
        viewModel.awaitStep { it.state == NetworkState.Connected }
        viewModel.confirmCode()
        return viewModel
    }

    @Test
    fun `the OSD box is identified by the code it shows, and confirming the code opens its screen`() {
        TestApp.osdBox()
        val viewModel = TestApp.koin.get<ConnectViewModel>()
        viewModel.tryConnect()
        val connected = viewModel.awaitStep { it.state == NetworkState.Connected }
        assertEquals(ConnectedObjectDevice.OSD, connected.connectedTo!!.type)
        // The code must equal the text the box serves at /hello, which is read here directly.
        assertEquals(URI("http://127.0.0.1:8720/hello").toURL().readText(), connected.connectedTo.code)
        // Connecting alone does not confirm; only confirmCode sets confirmed.
        assertFalse(connected.confirmed)

        viewModel.confirmCode()
        assertTrue(viewModel.currentStep.value.confirmed)
    }

    @Test
    fun `the scan screen goes on to connect once a device answers on the network`() = runBlocking {
        TestApp.osdBox()
        // With the box up, the first value emitted must already be true.
        assertTrue(TestApp.koin.get<ScanViewModel>().testIfCorrectNetwork().first())
    }

    @Test
    fun `no device on the network fails, and each retry tries again and is counted`() {
        // A network where no request gets through.
        val offline = HttpClient().apply { plugin(HttpSend).intercept { throw java.io.IOException("unreachable") } }
        val koin = TestApp.koin
        // Built by hand rather than taken from Koin, so that NetworkOperation and CameraOperation
        // use the offline client while everything else comes from Koin. The feedback store needs
        // its named qualifier.
        val viewModel = ConnectViewModel(
            NetworkOperation(offline, koin.get()), koin.get(), CameraOperation(offline), koin.get(),
            koin.get(), koin.get(), koin.get(), koin.get(org.koin.core.qualifier.named("feedbackOperation"))
        )
        viewModel.tryConnect()
        val failed = viewModel.awaitStep { it.state == NetworkState.Failed }
        // The failure carries a message for the user.
        assertTrue(failed.message.isNotEmpty())

        repeat(2) { retry ->
            // Lets the last attempt's job end on the main thread, so the retry starts a new one.
            runBlocking(Dispatchers.Main) {}
            val before = viewModel.currentStep.value
            viewModel.retry()
            // errorTarget pairs the failure message with the retry count: 0 for the first retry, 1
            // for the second.
            assertEquals(failed.message to retry, viewModel.errorTarget.value)
            // The new attempt's failure, not the one the retry started from.
            viewModel.awaitStep { it !== before && it.state == NetworkState.Failed }
        }
    }

    @Test
    fun `a picked file is uploaded to the box and comes back in its configuration zip, a missing one fails`() {
        val viewModel = connectedToOsdBox()
        val folder = Files.createTempDirectory("osd").toFile()
        val file = File(folder, "settings-${UUID.randomUUID()}.zip").apply { writeBytes(Random.nextBytes(3000)) }

        // Picking a file moves the step to Transferring before anything is uploaded.
        viewModel.setFilepathToUpload(KmpFile(file), UpdateTypes.CONFIGURATION)
        assertEquals(NetworkState.Transferring, viewModel.currentStep.value.state)
        viewModel.upload()
        // A finished upload reports progress 1.
        assertEquals(1f, viewModel.awaitStep { it.state == NetworkState.Done }.progress)

        viewModel.connected()
        viewModel.requestDownloadConfiguration(KmpFile(folder))
        viewModel.awaitStep { it.state == NetworkState.Done }
        // The configuration arrives as a single config_*.zip in the picked folder. The uploaded
        // file sits inside it under uploads/CONFIGURATION/, with its own name and bytes.
        val zip = ZipFile(folder.listFiles()!!.single { it.name.startsWith("config_") && it.name.endsWith(".zip") })
        assertContentEquals(file.readBytes(), zip.getInputStream(zip.getEntry("uploads/CONFIGURATION/${file.name}")).readBytes())

        // A picked file that does not exist must end in Failed.
        viewModel.setFilepathToUpload(KmpFile(File(folder, "missing.bin")), UpdateTypes.UPDATE_TABLET)
        viewModel.upload()
        viewModel.awaitStep { it.state == NetworkState.Failed }
    }

    @Test
    fun `picked videos are downloaded with their subtitles and marked as downloaded by the user`() {
        // An account is registered first, because the downloaded mark belongs to the signed-in
        // user.
        TestApp.backend()
        runBlocking {
            val email = "osd-${UUID.randomUUID()}@example.com"
            assertEquals(RegisterResponse.SUCCESS, TestApp.koin.get<HasuraOperation>().register(email, "Password-123", "Company"))
        }
        val viewModel = connectedToOsdBox()
        viewModel.fetchVideoListToDownloads()
        await { viewModel.videoFiles.value.isNotEmpty() }
        // The video with the most alarms gives the strongest subtitle check below.
        val video = viewModel.videoFiles.value.maxBy { it.alarm.size }
        assertFalse(video.isDownloaded)

        val folder = Files.createTempDirectory("videos").toFile()
        viewModel.requestVideos(KmpFile(folder), listOf(video))
        // totalProgress reaches 1 once every picked video is done.
        assertEquals(1f, viewModel.awaitStep { it.state == NetworkState.Done }.totalProgress)
        assertTrue(File(folder, video.name).length() > 0)
        // The subtitle file takes the video's name with .mp4 replaced by .vtt. It holds one cue
        // per alarm, each counted by its " --> " timing line.
        val subtitle = File(folder, video.name.replace(".mp4", ".vtt")).readText()
        assertEquals(video.alarm.size, subtitle.lines().count { it.contains(" --> ") })

        viewModel.fetchVideoListToDownloads()
        // A new fetch shows the same video, matched by filePath, as downloaded.
        await { viewModel.videoFiles.value.single { it.filePath == video.filePath }.isDownloaded }
    }

    companion object {
        fun ConnectViewModel.awaitStep(condition: (ConnectState) -> Boolean): ConnectState {
            await { condition(currentStep.value) }
            return currentStep.value
        }
    }

    @OptIn(ExperimentalTestApi::class, ExperimentalMaterial3Api::class)
    @Test
    fun `the action sheet hides on a tap above it, not on one inside it`() = runComposeUiTest {
        lateinit var state: BottomSheetScaffoldState
        setContent {
            // Starts expanded, and skipHiddenState is false, so the sheet is allowed to become
            // Hidden.
            state = rememberBottomSheetScaffoldState(rememberStandardBottomSheetState(SheetValue.Expanded, skipHiddenState = false))
            BottomSheet(scaffoldState = state, sheetContent = { Text("Sheet label", Modifier.testTag("label").padding(bottom = 100.dp)) }) {
                Box(Modifier.fillMaxSize().testTag("screen"))
            }
        }
        // A tap inside the sheet must leave it expanded.
        onNodeWithTag("label").performClick()
        waitForIdle()
        assertEquals(SheetValue.Expanded, state.bottomSheetState.currentValue)
        // A tap 10 pixels below the top of the screen, above the expanded sheet, must hide it.
        onNodeWithTag("screen").performTouchInput { click(Offset(centerX, 10f)) }
        waitForIdle()
        assertEquals(SheetValue.Hidden, state.bottomSheetState.currentValue)
    }
}
