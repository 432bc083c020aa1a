/*
 * Shows the camera feed screen. CameraFeedRoute gets a FeedViewModel from Koin and collects its
 * state. It starts the view model's updates when the screen enters composition and stops them when
 * it leaves. It can also call rotateScreen on entry and again on exit. The stateless CameraFeed
 * then draws the feed from the current FeedState, with a top bar layered over it.
 */
package ui.connect.camera.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import com.arcure.bxt5.config.client.BuildKonfig
import ui.connect.camera.FeedState
import ui.connect.camera.FeedViewModel
import unnamed.background900
import utils.CameraFeedSimulation
import utils.rotateScreen

@Composable
private fun BackIcon() {
    Icon(
        imageVector = Icons.Default.ArrowBackIosNew,
        contentDescription = "Home",
        modifier = Modifier.testTag("back_button")
    )
}

/**
 * Holds the lifecycle side effects, so CameraFeed itself stays a pure function of its state and
 * can be shown with a hand-built FeedState.
 */
@Composable
fun CameraFeedRoute(
    shouldRotate: Boolean,
    onClose: () -> Unit
) {
    // The condition is read at composition time. If shouldRotate turns false while the screen is
    // shown, both effects leave composition, and onDispose calls rotateScreen at that moment.
    if (shouldRotate) {
        LaunchedEffect(key1 = "setOrientation") {
            rotateScreen()
        }
        DisposableEffect(key1 = "resetOrientation") {
            onDispose {
                rotateScreen()
            }
        }
    }

    val viewModel = koinViewModel<FeedViewModel>()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // can stop changing while the app is in the background, even though startUpdate was called.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // The key is a constant, so startUpdate runs once each time this composable enters
    // composition, not on every recomposition.
    LaunchedEffect(key1 = "setOrientation") {
        viewModel.startUpdate()
    }
    // stopUpdate runs when the route leaves composition, which pairs it with the startUpdate call
    // above.
    DisposableEffect(key1 = "resetOrientation") {
        onDispose {
            viewModel.stopUpdate()
        }
    }

    CameraFeed(
        state = state,
        onClose = onClose
    )
}

@Composable
fun CameraFeed(
    state: FeedState,
    onClose: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(background900),
        contentAlignment = Alignment.TopStart,
    ) {
        // state.current is appended as the query part. For example, current 7 gives CAMERA_FEED +
        // "?7", so each new value passes a different string to CameraFeedSimulation.
        CameraFeedSimulation(BuildKonfig.CAMERA_FEED + "?" + state.current)

        // Declared after the feed inside the Box, so it is drawn on top of the feed at the
        // top-start corner.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("topBar"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) {
                Icon(
                    imageVector = Icons.Default.KeyboardArrowDown,
                    contentDescription = null,
                )
            }
            Text(
                text = "Camera",
                modifier = Modifier.testTag("title"),
            )
        }
    }
}
