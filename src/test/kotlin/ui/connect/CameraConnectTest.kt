/*
 * Exercises the camera half of the connect flow against the camera stub. It edits areas, settings
 * and alarms and saves them, so that a new fetch reads the same state back, then sets overscan and
 * resets the camera. It sends a chunked firmware upload that the camera refuses if the file
 * changes while it is being sent. It also checks the stepper widgets' bounds and foot steps, and
 * feedback that is kept locally until a signed-in backend accepts it. viewModel() fetches the
 * camera's configuration each time it is called, so calling it again re-reads what the camera
 * holds.
 */
package ui.connect

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.mohamedrejeb.calf.io.KmpFile
import data.dao.CameraUpdateOperation
import data.dao.HasuraOperation
import data.dao.PersistOperation
import data.models.Feedback
import data.models.LocalStorage
import data.models.RegisterResponse
import data.models.camera.AlarmInputType
import data.models.camera.Area
import data.models.camera.AreaPositionEnum
import data.models.camera.Areas
import data.models.camera.Camera
import data.models.camera.FPSEnum
import data.models.camera.OverscanValues
import data.models.camera.UnitEnum
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.koin.core.qualifier.named
import testutil.TestApp
import testutil.await
import ui.components.BxOutlinedTextFieldStepper
import ui.connect.camera.components.TitleAndDropdown
import utils.meterToFeet

/**
 * The camera side of the connect flow, through the app's ConnectViewModel and the camera stand-in
 * (stubs/camera.py).
 */
class CameraConnectTest {

    private fun viewModel(): ConnectViewModel {
        TestApp.camera()
        // fetchCameraConfiguration returns true on success; asserting it makes every test start
        // from the configuration stored on the camera.
        return TestApp.koin.get<ConnectViewModel>().also { assertTrue(runBlocking { it.fetchCameraConfiguration() }) }
    }

    @Test
    fun `the configuration is edited step by step, a template applied, and saved to the camera`() {
        val viewModel = viewModel()
        val serial = viewModel.cameraStep.value.camera.serial
        // The template brings its fps and its areas, but the connected camera's own serial must
        // stay, as the next assertions check.
        viewModel.useTemplateForTheCurrentConnectedCamera(
            CameraState(camera = Camera(serial = "template", fps = FPSEnum.FPS_15), areas = Areas(listOf(Area(id = "template"))))
        )
        assertEquals(serial, viewModel.cameraStep.value.camera.serial)
        assertEquals(FPSEnum.FPS_15, viewModel.cameraStep.value.camera.fps)
        // The template's single area is removed, so the areas added below are the only ones.
        viewModel.deleteArea(viewModel.cameraStep.value.areas.all().single())

        val added = mutableListOf<Area>()
        // Successive addArea calls get the close position, then the far one. The far area starts
        // exactly where the close area ends: verticalOffset plus height.
        repeat(2) { viewModel.addArea("Close", "Far") { added += it } }
        val (close, far) = added
        assertEquals(listOf(AreaPositionEnum.close, AreaPositionEnum.far), added.map { it.position })
        assertEquals(close.verticalOffset + close.height, far.verticalOffset)
        viewModel.updateArea(close.copy(width = 4.5))
        viewModel.deleteArea(far)
        assertEquals(listOf(close.copy(width = 4.5)), viewModel.cameraStep.value.areas.all())

        viewModel.updateCamera(viewModel.cameraStep.value.camera.copy(mirroredImage = true))
        viewModel.updateAlarmSettings(viewModel.cameraStep.value.camera.copy(alarmInputType = AlarmInputType.INVERTED))
        viewModel.updateGlobalSettings(viewModel.cameraStep.value.globalSettings.copy(unit = UnitEnum.Imperial))
        // The edits above mark three steps as checked, each listed once, in this order.
        assertEquals(listOf(CameraStep.AREAS, CameraStep.SETTINGS, CameraStep.ALARMS), viewModel.cameraStep.value.checkedSteps)

        var saved = false
        viewModel.saveConfiguration { saved = true }
        // The save callback and the end of showProgressSending are awaited together, so the state
        // read next is final.
        await { saved && !viewModel.cameraStep.value.showProgressSending }
        val edited = viewModel.cameraStep.value
        val reread = viewModel().cameraStep.value
        // The re-read state matches the edited one except for checkedSteps, which a new fetch
        // leaves empty.
        assertEquals(edited.copy(checkedSteps = listOf()), reread)

        viewModel.updateOverscan(10, 20, 30, 40)
        // Waits for the new values and for sendingOverscan to drop, and only then reads them back
        // from the camera.
        await { viewModel.cameraStep.value.camera.overscan == OverscanValues(10, 20, 30, 40) && !viewModel.cameraStep.value.sendingOverscan }
        assertEquals(OverscanValues(10, 20, 30, 40), viewModel().cameraStep.value.camera.overscan)

        // After a reset the camera has no areas, and its overscan is back to the OverscanValues()
        // defaults.
        viewModel.resetCamera()
        await { viewModel.cameraStep.value.areas.size == 0 }
        assertEquals(OverscanValues(), viewModel.cameraStep.value.camera.overscan)
    }

    @Test
    fun `firmware is sent in chunks and installed, a file changed while sent is refused`() {
        val viewModel = viewModel()
        val folder = Files.createTempDirectory("firmware").toFile()
        // Two chunks of the upload: 5 MiB, then the rest.
        val firmware = File(folder, "camera-2.3.4.bin").apply { writeBytes(Random.nextBytes(6 * 1024 * 1024)) }
        var result: Boolean? = null
        // The callback gets true once the firmware is installed.
        viewModel.updateCameraFirmware(KmpFile(firmware)) { result = it }
        await { result != null }
        assertEquals(true, result)
        // The camera then reports 2.3.4, the version in the uploaded file's name.
        assertEquals("2.3.4", viewModel.cameraStep.value.camera.firmwareVersion)
        assertFalse(viewModel.cameraStep.value.needUpdate)

        val changing = File(folder, "camera-9.9.9.bin").apply { writeBytes(Random.nextBytes(1000)) }
        var phases = 0
        // Calls CameraUpdateOperation directly, because its progress callback lets the test change
        // the file between steps of the upload.
        val refused = assertFails {
            runBlocking {
                TestApp.koin.get<CameraUpdateOperation>().startFirmwareUpgrade(KmpFile(changing)) {
                    // The second step without a share is the check of what was sent.
                    if (it < 0 && ++phases == 2) changing.appendBytes(byteArrayOf(1))
                }
            }
        }
        // The camera's refusal of what was sent stops the update before the upgrade is asked for.
        assertTrue(refused.message!!.startsWith("Error ending firmware update"), refused.message)
        // A refused update leaves the camera on the version it had before.
        assertEquals("2.3.4", viewModel().cameraStep.value.camera.firmwareVersion)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `steppers stay within their bounds whichever way the arrows point, and step feet without drift`() = runComposeUiTest {
        val metres = mutableListOf<Double>()
        val swapped = mutableListOf<Double>()
        val feet = mutableListOf<Double>()
        setContent {
            Column {
                // One increase from 0.9 must stop at the 1.0 maximum.
                BxOutlinedTextFieldStepper(initialValue = 0.9, unit = "m", max = 1.0) { metres += it }
                BxOutlinedTextFieldStepper(initialValue = 0.0, unit = "m", isArrow = true, swapArrows = true, max = 1.0) { swapped += it }
                BxOutlinedTextFieldStepper(initialValue = 0.0, unit = "ft") { feet += it }
                TitleAndDropdown(title = "No tag", testTag = null, items = listOf("A" to true)) {}
            }
        }
        // Node indexes follow the Column order: 0 is the metre stepper, 1 the swapped one, 2 the
        // foot one.
        onAllNodesWithTag("trailButton")[0].performClick()
        assertEquals(listOf(1.0), metres)
        // With the arrows swapped, the lead button adds.
        repeat(3) { onAllNodesWithTag("leadButton")[1].performClick() }
        // Three presses from 0.0 end at 1.0, so the swapped stepper also stops at its maximum.
        assertEquals(1.0, swapped.last())
        repeat(3) { onAllNodesWithTag("trailButton")[2].performClick() }
        // Values are reported in metres. Converted back, they must be exactly 0.5, 1.0 and 1.5
        // feet, so repeated half-foot steps gather no rounding drift.
        assertEquals(listOf(0.5, 1.0, 1.5), feet.map { meterToFeet(it) })
        // A dropdown without a test tag must still render its title.
        onNodeWithText("No tag").assertExists()
    }

    @Test
    fun `feedback is kept until the backend can be reached, then sent`() = runBlocking {
        TestApp.backend()
        val store = TestApp.koin.get<PersistOperation<Feedback>>(named("feedbackOperation"))
        val viewModel = TestApp.koin.get<ConnectViewModel>()
        val comment = "camera ${UUID.randomUUID()}"
        // Clearing storage leaves no session token, so the first send cannot reach the backend.
        TestApp.koin.get<LocalStorage>().clear()
        viewModel.sendFeedback(Feedback(comment = comment))
        // The unsent feedback is kept in the store named feedbackOperation.
        assertTrue(store.getAll().any { it.comment == comment })

        val email = "camera-${UUID.randomUUID()}@example.com"
        // Registering signs in, so the next send has a session.
        assertEquals(RegisterResponse.SUCCESS, TestApp.koin.get<HasuraOperation>().register(email, "Password-123", "Company"))
        viewModel.sendFeedback(Feedback(comment = "$comment again"))
        // The store ends empty, so the feedback kept earlier has left it as well.
        assertTrue(store.getAll().isEmpty())
        // The backend stub saves what it receives in backend.state.json, which is read here.
        assertTrue(File("stubs/backend.state.json").readText().contains("$comment again"))
    }
}
