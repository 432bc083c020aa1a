/*
 * Keeps the icon contents of the connect scaffold's buttons as properties of one object. Each
 * lambda is therefore created once, and every button passing it gets the same instance across
 * recompositions. The two back icons differ only in their test tag.
 */
package ui.connect.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.menu_templates

import org.jetbrains.compose.resources.stringResource

// Icon contents shared by the connect scaffold's buttons.
internal object ConnectScaffoldComposables {
    /**
     * The "back_button" test tag lets UI tests find this icon; overlayBackIcon draws the same icon
     * without it.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ArrowBackIosNew, "Home", Modifier.testTag("back_button"))
    }
    /**
     * Its description comes from string resources and follows the locale, unlike the fixed labels
     * here.
     */
    val templatesIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.GridOn, stringResource(Res.string.menu_templates))
    }
    /**
     * Its "Share" description is fixed text and stays the same in every locale.
     */
    val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.IosShare, "Share")
    }
    /**
     * Tests looking up "back_button" will not match this icon.
     */
    val overlayBackIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ArrowBackIosNew, "Home")
    }
}
