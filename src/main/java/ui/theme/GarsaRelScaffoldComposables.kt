/*
 * Icons and menu entries for the app scaffold, each kept as a composable lambda in an object. The
 * back and menu icons carry fixed English content descriptions. The three menu entries each pass a
 * Material icon and a label from the string resources to IconAndLabel, so their text follows the
 * resource set in use while the two icon descriptions do not.
 */
package ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.BrowserUpdated
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.menu_account
import garsarel.composeapp.generated.resources.menu_templates
import garsarel.composeapp.generated.resources.menu_updates

import org.jetbrains.compose.resources.stringResource

/**
 * Each lambda sits in a val of an object, so it is built once and the same instance is reused
 * wherever it is passed.
 */
object GarsaRelScaffoldComposables {
    /**
     * The content description is what accessibility services read out. It is a literal here, so it
     * is not translated.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBackIosNew, "Home")
    }
    internal val menuIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, "Menu")
    }
    /**
     * stringResource runs inside the lambda, so each label is looked up when the lambda is
     * composed, not when the object is created.
     */
    internal val templatesMenuItem: @Composable () -> Unit = {
        IconAndLabel(Icons.Default.GridOn, stringResource(Res.string.menu_templates))
    }
    /**
     * Same pattern as the templates entry, with its own icon and string resource.
     */
    internal val updatesMenuItem: @Composable () -> Unit = {
        IconAndLabel(Icons.Default.BrowserUpdated, stringResource(Res.string.menu_updates))
    }
    internal val accountMenuItem: @Composable () -> Unit = {
        IconAndLabel(Icons.Default.Person, stringResource(Res.string.menu_account))
    }
}
