/*
 * Home screen of the app. MainRoute creates MainViewModel through Koin without keeping it.
 * MainScreen draws a cropped background under a column with the logo, an illustration, the scan
 * button and a bottom image. Navigation is only requested through the navigate callback with a
 * route path.
 */
package ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.arcure.bxt5.config.client.BuildKonfig
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.bg_home
import garsarel.composeapp.generated.resources.home_bottom
import garsarel.composeapp.generated.resources.home_logo_slogan
import garsarel.composeapp.generated.resources.home_middle
import garsarel.composeapp.generated.resources.path_scan
import navigation.Route
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import ui.components.Button
import ui.components.OutlinedButton

@Composable
fun MainRoute(navigate: (String) -> Unit) {
    // Created with the screen, which starts the view model's start-up work
    koinViewModel<MainViewModel>()
    // MainScreen itself takes no view model, so it can be shown without Koin.
    MainScreen(navigate)
}

@Composable
fun MainScreen(navigate: (String) -> Unit) {
    // The Box stacks its children: the background image comes first, so the column draws on top of
    // it.
    Box(modifier = Modifier.fillMaxSize()) {
        // Crop fills the whole screen while keeping the aspect ratio, cutting off what overflows.
        Image(
            painter = painterResource(Res.drawable.bg_home),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(Res.drawable.home_logo_slogan),
                contentDescription = "Logo",
                modifier = Modifier.padding(top = 48.dp)
            )
            // The two weighted spacers split the free height equally, centring the illustration
            // between the logo and the buttons.
            Spacer(Modifier.weight(1f))
            // FillWidth scales it to the width left inside the 24 dp side padding.
            Image(
                painter = painterResource(Res.drawable.home_middle),
                contentDescription = "Illustration image",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                contentScale = ContentScale.FillWidth
            )
            Spacer(Modifier.weight(1f))
            Button(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).testTag("scanButton"),
                onClick = { navigate(Route.Scan.path) },
                text = stringResource(Res.string.path_scan)
            )
            // Component showcase, for debug builds only
            if (BuildKonfig.IS_DEBUG) {
                // Its label is the route's name rather than a string resource, so it isn't
                // translated.
                OutlinedButton(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp),
                    onClick = { navigate(Route.Internal.path) },
                    text = Route.Internal.name
                )
            }
            // Last in the column, so the bottom image sits under the buttons at the foot of the
            // screen.
            Image(
                painter = painterResource(Res.drawable.home_bottom),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )
        }
    }
}
