/*
 * Renders a clickable list row whose content is a full-width Button and which can be swiped from
 * end to start to ask for deletion. The swipe only sets a flag that shows a confirmation Dialog,
 * and onDelete runs only when that dialog is confirmed, because the swipe state refuses every
 * value change. While the swipe is in progress, a LaunchedEffect keyed on swipe progress recolors
 * the backdrop behind the delete icon. The row lays out an optional start icon, a title that takes
 * the remaining width, a check mark when isValid is true, an optional chip and an optional end
 * icon.
 */
package ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.delete_dialog_cancel
import garsarel.composeapp.generated.resources.delete_dialog_confirm
import garsarel.composeapp.generated.resources.delete_dialog_content
import garsarel.composeapp.generated.resources.delete_dialog_title

import org.jetbrains.compose.resources.stringResource

import unnamed.background300
import unnamed.background500
import unnamed.background900
import unnamed.green900
import unnamed.red100
import unnamed.red900
import unnamed.white

/**
 * Passing a null onDelete turns off end-to-start swiping, so the confirmation dialog can never
 * open. Start-to-end swiping is always off.
 */
@Composable
public fun ActionableListItem(
    modifier: Modifier = Modifier,
    title: String,
    iconStart: ImageVector? = null,
    iconEnd: ImageVector? = Icons.AutoMirrored.Filled.ArrowForwardIos,
    isValid: Boolean = false,
    enabled: Boolean = true,
    chip: String? = null,
    onDelete: (() -> Unit)? = null,
    onClick: () -> Unit = {}
) {
    // Background of the delete icon. It starts as background900 and only the progress effect below
    // changes it.
    var color by remember { mutableStateOf(background900) }
    // Set by an end-to-start swipe and cleared by every dialog outcome: close, confirm or dismiss.
    var showConfirmDialog by remember { mutableStateOf(false) }

    if (showConfirmDialog) {
        // On confirm, the flag is cleared before onDelete runs, so the dialog leaves composition
        // whether or not the caller removes this item.
        Dialog(
            title = stringResource(Res.string.delete_dialog_title),
            content = stringResource(Res.string.delete_dialog_content),
            confirmText = stringResource(Res.string.delete_dialog_confirm),
            cancelText = stringResource(Res.string.delete_dialog_cancel),
            onClose = { showConfirmDialog = false },
            onConfirm = { showConfirmDialog = false; onDelete?.invoke() },
            onDismiss = { showConfirmDialog = false }
        )
    }
    // Swiping never dismisses the item; a swipe to the start asks for confirmation instead.
    val state = rememberSwipeToDismissBoxState(
        confirmValueChange = {
            if (it == SwipeToDismissBoxValue.EndToStart) showConfirmDialog = true
            false
        }
    )
    // Reading progress into a value here makes the effect below restart each time the swipe moves.
    val progress = state.progress

    LaunchedEffect(progress) {
        // For example, progress 0.4 gives red100, while 0.005 or exactly 1f gives background900.
        // So the red highlight shows only during a partial swipe.
        color = if (state.progress > 0.01 && state.progress != 1f) red100 else background900
    }

    SwipeToDismissBox(
        state = state,
        modifier = modifier
            .padding(vertical = 8.dp)
            .clip(RoundedCornerShape(8.dp)),
        enableDismissFromEndToStart = onDelete != null,
        enableDismissFromStartToEnd = false,
        backgroundContent = {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag(if (isValid) "isValid" else "isNotValid")
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterEnd
            ) {
                // Only the icon's own padded, full-height area takes the animated color, not the
                // whole backdrop Box.
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = "Delete",
                    modifier = Modifier.background(color, RoundedCornerShape(8.dp))
                        .fillMaxHeight()
                        .padding(16.dp),
                    tint = red900
                )
            }
        },
        content = {
            Button(
                onClick = onClick,
                enabled = enabled,
                shape = RoundedCornerShape(0.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = background500,
                    contentColor = white
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                // The title's weight of 1f makes it take the leftover width. This pushes the check
                // mark, the chip and the end icon to the trailing edge.
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    iconStart?.let { Icon(it, "Icon") }
                    // This spacer is emitted even when iconStart is null, so the title is always
                    // indented by 16dp.
                    Spacer(Modifier.width(16.dp))
                    Text(title, modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(16.dp))
                    // When isValid is true, the check mark and its 8dp spacer appear before the
                    // chip.
                    if (isValid) {
                        Icon(
                            Icons.Outlined.CheckCircle, "OK",
                            modifier = Modifier.testTag("isValid"),
                            tint = green900
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    // Both null and "" hide the chip together with its spacer. The smart cast lets
                    // chip be passed to Text as a String.
                    if (!chip.isNullOrEmpty()) {
                        // A 200dp corner radius is larger than half the chip's height, so the chip
                        // gets fully rounded pill ends.
                        Row(
                            modifier = Modifier
                                .background(background300, RoundedCornerShape(200.dp))
                                .padding(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                text = chip,
                                modifier = Modifier
                                    .testTag("chipText")
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                    }
                    // The end icon defaults to a forward arrow. Callers pass null to leave it out.
                    iconEnd?.let { Icon(it, "Icon") }
                }
            }
        }
    )
}
