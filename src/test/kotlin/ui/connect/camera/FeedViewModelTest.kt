/*
 * Checks that the feed view model's clock changes the query string used to fetch camera frames.
 * The camera stub must answer two such strings with different images, compared along pixel row 90.
 * stopUpdate ends the clock before the second frame is read.
 */
package ui.connect.camera

import com.arcure.bxt5.config.client.BuildKonfig
import java.net.URI
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertFalse
import testutil.TestApp
import testutil.await

/**
 * The camera feed window: its clock names each frame the camera's feed is asked for.
 */
class FeedViewModelTest {
    @Test
    fun `each tick of the clock asks the camera for a new frame`() {
        TestApp.camera()
        val viewModel = TestApp.koin.get<FeedViewModel>()
        viewModel.startUpdate()
        await { viewModel.state.value.current.isNotEmpty() }
        val first = viewModel.state.value.current
        val firstFrame = ImageIO.read(URI(BuildKonfig.CAMERA_FEED + "?" + first).toURL())
        await { viewModel.state.value.current != first }
        viewModel.stopUpdate()

        val nextFrame = ImageIO.read(URI(BuildKonfig.CAMERA_FEED + "?" + viewModel.state.value.current).toURL())
        // Only one pixel row is compared; any single differing pixel in it passes.
        assertFalse((0 until firstFrame.width).all { firstFrame.getRGB(it, 90) == nextFrame.getRGB(it, 90) })
    }
}
