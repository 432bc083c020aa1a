/*
 * Wraps screen content in a Material 3 Scaffold whose top app bar is built from optional
 * callbacks, and each control appears only when its callback is non-null. While the bar is visible
 * the title is always shown, and the settings button switches its icon on hasUpdate. When
 * hideTopBar is set, the bar slot is left empty and the back action moves into an overlay drawn
 * over the content. A non-null onGoBack therefore yields exactly one back button in either mode.
 */
package ui.connect.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.settings_alert
import org.jetbrains.compose.resources.painterResource
import unnamed.primary900

/**
 * The opt-in is required because TopAppBar and TopAppBarDefaults are marked experimental in
 * Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectScaffold(
    onGoBack: (() -> Unit)? = null,
    title: String,
    hasUpdate: Boolean = false,
    onActions: (() -> Unit)? = null,
    onModelsChooserTriggered: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    hideTopBar: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The early return exits only the topBar lambda, so Scaffold gets an empty top bar slot while
    // the content lambda below still runs.
    Scaffold(
        topBar = {
            if (hideTopBar) return@Scaffold
            TopAppBar(
                colors = TopAppBarDefaults.topAppBarColors(containerColor = primary900),
                modifier = Modifier.testTag("topBar"),
                actions = {
                    if (onModelsChooserTriggered != null) {
                        // Actions are laid out in the order they are emitted, so with all three
                        // callbacks given the row reads model chooser, share, then settings.
                        IconButton(
                            modifier = Modifier.testTag("model_chooser"),
                            onClick = {
                                onModelsChooserTriggered()
                            },
                            content = ConnectScaffoldComposables.templatesIcon,
                        )
                    }
                    if (onShare != null) {
                        IconButton(
                            modifier = Modifier.testTag("share"),
                            onClick = {
                                onShare()
                            },
                            content = ConnectScaffoldComposables.shareIcon,
                        )
                    }
                    if (onActions != null) {
                        // hasUpdate has no visible effect unless onActions is non-null, since this
                        // button is the only place it is read.
                        IconButton(
                            modifier = Modifier.testTag("action"),
                            onClick = {
                                onActions()
                            },
                        ) {
                            // For example, hasUpdate = true shows the settings_alert drawable
                            // tagged "settingsAlert", while false shows the stock Settings vector
                            // tagged "settings"; both keep the "Settings" content description.
                            if (hasUpdate) {
                                Image(
                                    painter = painterResource(Res.drawable.settings_alert),
                                    contentDescription = "Settings",
                                    modifier = Modifier.testTag("settingsAlert"),
                                )
                            } else {
                                Icon(
                                    imageVector = Icons.Default.Settings,
                                    contentDescription = "Settings",
                                    modifier = Modifier.testTag("settings"),
                                )
                            }
                        }
                    }
                },
                title = {
                    Text(
                        title,
                        modifier = Modifier.testTag("title"),
                    )
                },
                navigationIcon = {
                    if (onGoBack != null) {
                        // This is reached only while the bar is visible, so the overlay inside the
                        // content Box never duplicates this button.
                        IconButton(onGoBack, content = ConnectScaffoldComposables.backIcon)
                    }
                },
            )
        },
    ) { innerPadding ->
        Box(
            modifier = Modifier.padding(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Content must be emitted before the overlay, because Box draws its children in order
            // and the later back button then stays on top and receives taps.
            content()

            // With the top bar hidden, the back action is drawn over the content instead
            if (hideTopBar && onGoBack != null) {
                // TopStart refers to the Box, which is already inset by innerPadding, so the
                // overlay sits at the content's top-left corner.
                IconButton(
                    modifier = Modifier.align(Alignment.TopStart).testTag("backActionOverlay"),
                    onClick = onGoBack,
                    content = ConnectScaffoldComposables.overlayBackIcon,
                )
            }
        }
    }
}
