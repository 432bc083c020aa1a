/*
 * Shows the signed-in user's profile. A route composable takes a Koin-provided AppViewModel,
 * starts loading the current user and its Hasura record, and passes both flows' latest values to a
 * screen composable. The screen shows email, company and role only when both records are present,
 * and always shows the platform name. It also offers a delete-account button, which asks for
 * confirmation in a dialog first, and a logout button. Both actions call the view model and then
 * the caller's onLogout.
 */
package ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.cancel
import garsarel.composeapp.generated.resources.delete_account_button
import garsarel.composeapp.generated.resources.delete_account_dialog_content
import garsarel.composeapp.generated.resources.delete_account_dialog_title
import garsarel.composeapp.generated.resources.profile_logout
import data.models.BearerInformations
import data.models.UserHasura
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import ui.components.AnimatedVisibilityInternal
import ui.components.BxOutlinedTextField
import ui.components.Dialog
import ui.components.OutlinedButton
import unnamed.AppViewModel
import unnamed.platformName

@Composable
fun ProfileRoute(
    onLogout: () -> Unit,
) {
    // The state is collected with collectAsStateWithLifecycle, so updates are only observed while
    // the lifecycle is at least started.
    val viewModel: AppViewModel = koinViewModel()
    val currentUser by viewModel.currentUser.collectAsStateWithLifecycle()
    val currentUserHasura by viewModel.currentUserHasura.collectAsStateWithLifecycle()
    // The key is a constant, so both loads start once when the route enters composition and are
    // not repeated on recomposition. They start again only if the route leaves composition and
    // comes back.
    LaunchedEffect(true) {
        viewModel.getProfile()
        viewModel.getHasuraUser()
    }
    // apply is used only for ordering here: onLogout runs right after logout() or deleteAccount()
    // returns, and the returned value is ignored.
    ProfileScreen(
        currentUserHasura = currentUserHasura,
        currentUser = currentUser,
        { viewModel.logout().apply { onLogout() } },
        { viewModel.deleteAccount().apply { onLogout() } }
    )
}

/**
 * The screen has no view-model reference. All data and actions come in as parameters, and its only
 * local state is the dialog flag.
 */
@Composable
fun ProfileScreen(
    currentUserHasura: UserHasura?,
    currentUser: BearerInformations?,
    onLogout: () -> Unit,
    onDeleteAccount: () -> Unit,
) = Scaffold {
    // padding(it) applies the Scaffold's content padding so the column avoids any Scaffold bars.
    Column(
        Modifier
            .fillMaxSize()
            .padding(it),
        Arrangement.Center,
        Alignment.CenterHorizontally
    ) {
        // Both records must be non-null. If either is still null, the whole group stays hidden,
        // even if the other has loaded.
        AnimatedVisibilityInternal(visible = currentUser != null && currentUserHasura != null) {
            Column {
                BxOutlinedTextField(
                    value = currentUserHasura?.email ?: "",
                    label = { Text("Email") },
                    onValueChange = {},
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    testTag = "profileEmail",
                    readOnly = true
                )
                // This guard rules out both a null and an empty list, so the !! and first() below
                // cannot throw. When a user has several profiles, only the first profile's company
                // name is shown.
                if (currentUserHasura?.profiles.isNullOrEmpty().not()) {
                    BxOutlinedTextField(
                        value = currentUserHasura!!.profiles!!.first().company.name,
                        label = { Text("Company") },
                        onValueChange = {},
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        testTag = "profileCompany",
                        readOnly = true
                    )
                }
                // The role comes from the bearer claims rather than the Hasura record. It falls
                // back to an empty string when claims are missing.
                BxOutlinedTextField(
                    value = currentUser?.claims?.defaultRole ?: "",
                    label = { Text("Role") },
                    onValueChange = {},
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    testTag = "profileRole",
                    readOnly = true
                )
            }
        }
        // The platform field sits outside the visibility block, so it shows before the profile
        // data arrives.
        BxOutlinedTextField(
            value = platformName(),
            label = { Text("Platform") },
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            testTag = "platformName",
            readOnly = true
        )
        Spacer(Modifier.size(10.dp))
        // remember keeps the flag across recompositions but not across configuration changes,
        // because it is not rememberSaveable.
        var showDeleteAccountDialog by remember { mutableStateOf(false) }
        if (showDeleteAccountDialog) {
            Dialog(
                title = stringResource(Res.string.delete_account_dialog_title),
                content = stringResource(Res.string.delete_account_dialog_content),
                cancelText = stringResource(Res.string.cancel),
                onClose = { showDeleteAccountDialog = false },
                onConfirm = { onDeleteAccount() },
                onDismiss = { showDeleteAccountDialog = false }
            )
        }
        OutlinedButton(
            modifier = Modifier
                .testTag("profileAccountDelete")
                .fillMaxWidth()
                .padding(16.dp),
            onClick = { showDeleteAccountDialog = true },
            text = stringResource(Res.string.delete_account_button)
        )
        // The weighted spacer takes all leftover height, which pushes the logout button to the
        // bottom.
        Spacer(Modifier.weight(1f))
        OutlinedButton(
            modifier = Modifier
                .testTag("profileLogout")
                .fillMaxWidth()
                .padding(16.dp),
            onClick = { onLogout() },
            text = stringResource(Res.string.profile_logout)
        )
    }
}
