/*
 * Wraps screen content in a Material 3 scaffold whose top bar, back arrow, overflow menu, content
 * insets and background all follow the current navigation route. GarsaRelScaffold collects the
 * destination from the NavHostController, finds the Route entry whose path matches, and copies
 * that entry's flags into remembered state on each recomposition; the Scaffold below reads only
 * that state. The back arrow does not pop the stack: it replaces it with either the signup/signin
 * flow or the main flow. Menu items navigate forward. BackgroundElement paints a tinted
 * illustration behind the content, and only on the signup/signin route.
 */
package ui.theme

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController

import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.bg_init
import garsarel.composeapp.generated.resources.blaxtair
import garsarel.composeapp.generated.resources.menu_templates
import garsarel.composeapp.generated.resources.path_firmware_download
import garsarel.composeapp.generated.resources.path_login
import garsarel.composeapp.generated.resources.path_manual
import garsarel.composeapp.generated.resources.path_profile
import garsarel.composeapp.generated.resources.path_registration
import garsarel.composeapp.generated.resources.path_scan
import garsarel.composeapp.generated.resources.reset_password

import io.github.aakira.napier.Napier

import navigation.Route

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import unnamed.background500
import unnamed.Primary300
import unnamed.primary900

import utils.currentDestinationFlow
import utils.replaceByMain
import utils.replaceBySignupSignin

@Composable
fun GarsaRelScaffold(
  navigator: NavHostController = rememberNavController(),
  content: @Composable () -> Unit
) {
  // These holders are overwritten from the route whenever a destination is present. While the
  // destination is null they keep their last values, or these defaults before the first one
  // arrives.
  var title by remember { mutableStateOf("") }
  var isProfile by remember { mutableStateOf(false) }
  var isTemplate by remember { mutableStateOf(false) }
  var isBrowserUpdate by remember { mutableStateOf(false) }
  // This starts as null rather than false, so the back arrow at the navigationIcon stays hidden
  // until some destination has been seen.
  var isRoot by remember { mutableStateOf<Boolean?>(null) }
  var showBack by remember { mutableStateOf(false) }
  var showToolbarActions by remember { mutableStateOf(false) }
  var isUnauthenticated by remember { mutableStateOf(false) }
  var isSignupSignin by remember { mutableStateOf(false) }
  // Opened and closed by the menu button, cleared on dismiss, and cleared by every menu item after
  // it navigates.
  var showMenu by remember { mutableStateOf(false) }
  // This is false only until the first destination arrives. After that, a route with no matching
  // Route entry yields true.
  var noContentInset by remember { mutableStateOf(false) }

  // Starts as null until the flow emits. Collection pauses while the lifecycle is below STARTED.
  val destination by navigator.currentDestinationFlow.collectAsStateWithLifecycle(null)
  // Inside apply, route is the destination's route. Because apply returns its receiver, the run
  // branch below executes only when destination is null.
  destination?.apply {
    isProfile = route == Route.Profile.path
    isTemplate = route == Route.Templates.path
    isBrowserUpdate = route == Route.BrowserUpdate.path
    // Each flag is found by comparing paths against Route.entries. A route string that matches no
    // entry gives false here, for example a route of "x" gives showBack false.
    showBack = Route.entries.firstOrNull { it.path == route }?.showBack ?: false
    showToolbarActions =
      Route.entries.firstOrNull { it.path == route }?.showToolbarActions ?: false
    isRoot = Route.entries.firstOrNull { it.path == route }?.isRoot ?: false
    isUnauthenticated =
      Route.entries.firstOrNull { it.path == route }?.isUnauthenticated ?: false
    isSignupSignin = route == Route.SignupSignin.path
    // stringResource can be called here because apply is inline within the composition.
    // ResetPassword and ChangePassword share one string. Any other route gets "", which makes the
    // top bar show the logo instead of text.
    title = when (route) {
      Route.Scan.path -> stringResource(Res.string.path_scan)
      Route.Manual.path -> stringResource(Res.string.path_manual)
      Route.Login.path -> stringResource(Res.string.path_login)
      Route.ResetPassword.path -> stringResource(Res.string.reset_password)
      Route.ChangePassword.path -> stringResource(Res.string.reset_password)
      Route.Profile.path -> stringResource(Res.string.path_profile)
      Route.Registration.path -> stringResource(Res.string.path_registration)
      Route.BrowserUpdate.path -> stringResource(Res.string.path_firmware_download)
      Route.Templates.path -> stringResource(Res.string.menu_templates)
      else -> ""
    }
    noContentInset =
      Route.entries.firstOrNull { it.path == route }?.noContentInset ?: true
  } ?: run {
    // Logs on each composition without a destination; the previous state is left untouched.
    Napier.d("No route found")
  }

  GarsaRelTheme {
      // Zero insets let the content draw under the system bars. Otherwise the Scaffold's default
      // insets pad the content away from them.
      val contentWindowInsets = if(noContentInset) WindowInsets(0.dp, 0.dp, 0.dp, 0.dp)
        else ScaffoldDefaults.contentWindowInsets
      Scaffold(
        topBar = {
          if (!isSignupSignin && (showToolbarActions || showBack)) {
            // The bar appears only off the signup/signin route and only when the route wants a
            // back arrow or menu actions. Without it, innerPadding carries no top-bar height.
            TopAppBar(
              title = {
                AnimatedContent(
                  targetState = title.isNotEmpty(),
                  transitionSpec = { fadeIn() togetherWith fadeOut() }
                ) { visible: Boolean ->
                  when (visible) {
                    // AnimatedContent crossfades between the text and the logo only when the title
                    // switches between empty and non-empty. A change from one non-empty title to
                    // another is not animated.
                    true -> Text(title)
                    false -> Image(
                      painter = painterResource(Res.drawable.blaxtair),
                      contentDescription = "Veltrax logo",
                      modifier = Modifier.height(30.dp),
                      contentScale = ContentScale.FillHeight
                    )
                  }
                }
              },
              navigationIcon = {
                if (showBack) {
                  // The button renders whenever isRoot is non-null, whether it is true or false.
                  isRoot?.apply {
                    // Resets the back stack rather than popping it. Routes flagged unauthenticated
                    // go to signup/signin, and all others go to main.
                    IconButton(onClick = {
                      if (isUnauthenticated) navigator.replaceBySignupSignin()
                      else navigator.replaceByMain()
                    }) {
                      Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back"
                      )
                    }
                  }
                }
              },
              actions = {
                if (showToolbarActions) {
                  IconButton(onClick = { showMenu = !showMenu }) {
                    Icon(Icons.Filled.Menu, "Main menu")
                  }
                  // The menu is anchored to the actions slot and shifted 10dp left. The focusable
                  // popup lets outside taps and back presses reach onDismissRequest.
                  DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false },
                    modifier = Modifier
                      .clip(shape = RoundedCornerShape(8.dp))
                      .border(1.dp, shape = RoundedCornerShape(8.dp), color = Primary300)
                      .background(background500),
                    offset = DpOffset((-10).dp, 0.dp),
                    properties = PopupProperties(
                      focusable = true
                    ),
                  ) {
                    // Keyed on navigator, so the lambda is rebuilt only if the controller changes.
                    // It still closes the menu, because showMenu is a delegated state read at call
                    // time.
                    val onTemplates = remember(navigator) {
                      {
                        navigator.navigate(Route.Templates.path)
                        showMenu = false
                      }
                    }
                    // Disabled while its own screen is showing, which avoids pushing a duplicate
                    // Templates entry. The other two items follow the same rule.
                    DropdownMenuItem(
                      text = { IconAndLabel(Icons.Filled.Star, "Tools templates") },
                      onClick = onTemplates,
                      enabled = !isTemplate
                    )
                    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
                    val onBrowserUpdate = remember(navigator) {
                      {
                        navigator.navigate(Route.BrowserUpdate.path)
                        showMenu = false
                      }
                    }
                    DropdownMenuItem(
                      text = { IconAndLabel(Icons.Filled.ArrowDropDown, "Firmware updates") },
                      onClick = onBrowserUpdate,
                      enabled = !isBrowserUpdate
                    )
                    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
                    val onProfile = remember(navigator) {
                      {
                        navigator.navigate(Route.Profile.path)
                        showMenu = false
                      }
                    }
                    DropdownMenuItem(
                      text = { IconAndLabel(Icons.Filled.Person, "Profile & Settings") },
                      onClick = onProfile,
                      enabled = !isProfile
                    )
                  }
                }
              },
              colors = TopAppBarDefaults.topAppBarColors(containerColor = primary900)
            )
          }
        },
        contentWindowInsets = contentWindowInsets,
      ) { innerPadding ->
        Box(
          modifier = Modifier.padding(innerPadding)
        ) {
          // Drawn before content inside the Box, so the screen stacks on top of the tinted
          // illustration.
          if (isSignupSignin) BackgroundElement()
          content()
        }
      }
  }
}

/**
 * The label doubles as the icon's content description. The Spacer's 4dp padding on each side gives
 * an 8dp gap.
 */
@Composable
internal fun IconAndLabel(icon: ImageVector, label: String) = Row(
  horizontalArrangement = Arrangement.Start,
  verticalAlignment = Alignment.Top
) {
  Icon(icon, label)
  Spacer(Modifier.padding(4.dp))
  Text(label)
}

@Composable
fun BackgroundElement() {
  // This Box has no size of its own. It takes the image's fillMaxSize bounds, meaning whatever the
  // parent allows.
  Box(
    modifier = Modifier,
    contentAlignment = Alignment.TopStart
  ) {
    // Crop keeps the aspect ratio and fills both dimensions, trimming whatever overflows.
    Image(
      painter = painterResource(Res.drawable.bg_init),
      contentDescription = "Illustration image",
      modifier = Modifier.fillMaxSize(),
      contentScale = ContentScale.Crop
    )

    // matchParentSize sizes the overlay to the image without changing the Box's measured size.
    // primary900 at 0.8 alpha darkens the picture so foreground content stays legible.
    Box(
      modifier = Modifier
        .matchParentSize()
        .background(primary900.copy(alpha = 0.8f))
    )
  }
}
