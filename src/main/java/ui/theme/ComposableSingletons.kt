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
object ComposableSingletons {
    object GarsaRelScaffold {
        internal val `lambda$967918791`: @Composable () -> Unit = {
            Icon(Icons.Default.ArrowBackIosNew, "Home")
        }
        internal val `lambda$115502385`: @Composable () -> Unit = {
            Icon(Icons.Default.MoreVert, "Menu")
        }
        /**
         * stringResource runs inside the lambda, so each label is looked up when the lambda is
         * composed, not when the object is created.
         */
        internal val `lambda$-1417877926`: @Composable () -> Unit = {
            IconAndLabel(Icons.Default.GridOn, stringResource(Res.string.menu_templates))
        }
        internal val `lambda$567574289`: @Composable () -> Unit = {
            IconAndLabel(Icons.Default.BrowserUpdated, stringResource(Res.string.menu_updates))
        }
        internal val `lambda$670051282`: @Composable () -> Unit = {
            IconAndLabel(Icons.Default.Person, stringResource(Res.string.menu_account))
        }
    }
}
