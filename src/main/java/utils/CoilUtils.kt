/*
 * Builds Coil image requests with the memory and disk caches turned off, and shows a changing
 * frame URL with them. The request builder feeds both the painter helper and the frame view. The
 * frame view keeps the last successful painter in remembered state and draws it while the next URL
 * loads, so frames swap without a blank gap.
 */
package utils

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import coil3.compose.AsyncImagePainter
import coil3.compose.LocalPlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.compose.rememberAsyncImagePainter
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.request.crossfade

/**
 * This is composable because it reads LocalPlatformContext.current, and it builds a new request on
 * every recomposition.
 */
@Composable
fun CoilNoCacheFetch(url:String): ImageRequest {
    return ImageRequest.Builder(LocalPlatformContext.current)
        .data(url)
        .memoryCachePolicy(CachePolicy.DISABLED)
        .diskCachePolicy(CachePolicy.DISABLED)
        .crossfade(true)
        .build()
}

@Composable
fun rememberAsyncImagePainterNoCache(url: String): AsyncImagePainter {
    // Both caches are disabled in the request, so showing the same URL again fetches it again
    // instead of reusing a stored image.
    return rememberAsyncImagePainter(
        model = CoilNoCacheFetch(url)
    )
}

@Composable
fun CameraFeedSimulation(
    currentFrameData: String,
    modifier: Modifier = Modifier,
) {
    // Keep the last successfully loaded painter so we can show it while a new URL loads
    var lastPainter: Painter? by remember { mutableStateOf(null) }
    // Each change of currentFrameData gives a new model, which starts a new load and puts the view
    // back in its loading slot.
    SubcomposeAsyncImage(
        model = CoilNoCacheFetch(currentFrameData),
        contentDescription = "Camera Feed Frame",
        modifier = modifier,
        loading = {
            // Show last frame if available to avoid blinking; otherwise show a spinner
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The value is copied to a local because a delegated var cannot be smart-cast
                // after the null check.
                val prev = lastPainter
                if (prev != null) {
                    Image(
                        painter = prev,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    // Only loads before the first success reach the spinner. An error leaves
                    // lastPainter unchanged, so a later load still shows the last good frame.
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
            }
        },
        success = { state ->
            // Cache painter for next loading pass
            lastPainter = state.painter
            Image(
                painter = state.painter,
                contentDescription = null,
                modifier = Modifier.fillMaxSize()
            )
        },
        error = {
            Box(modifier = Modifier.fillMaxSize())
        }
    )
}
