/*
 * Shows a modal alert with a one-line title, a close icon, body text, an optional image and an
 * optional code section, plus confirm and optional cancel buttons. The code section shows a
 * spinner while loading, an uppercase text field when editable, or a bordered read-only box
 * otherwise. The field's text lives in local state, and the confirm button reads it both to decide
 * whether it is enabled and to pass it to onConfirm. Dismissal requests, the cancel button and the
 * close icon each go to a caller-supplied callback.
 */
package ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import ui.theme.labelMedium
import ui.theme.labelNormal
import unnamed.white

@Composable
fun Dialog(
    modifier: Modifier = Modifier,
    title: String,
    content: String,
    confirmText: String? = "OK",
    cancelText: String? = null,
    code: String? = null,
    loading: Boolean = false,
    editable: Boolean = false,
    codeMaxLength: Int = 6,
    image: DrawableResource? = null,
    containerColor: Color = AlertDialogDefaults.containerColor,
    dangerousAction: Boolean = false,
    onDismiss: () -> Unit = {},
    onConfirm: (code: String?) -> Unit = {},
    onClose: () -> Unit = {},
) {
    // Seeded from code only on first composition; remember has no key, so a later different code
    // argument does not replace what the user has typed.
    var codeValue by remember { mutableStateOf(code ?: "") }

    // A tap outside the dialog or a back press goes to onDismiss, the same callback the cancel
    // button uses, while the close icon uses onClose.
    AlertDialog(
        modifier = modifier,
        onDismissRequest = onDismiss,
        title = {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .testTag("dialogTitle"),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the title take all the width the icon leaves, so a long title is
                // cut to one line with an ellipsis instead of pushing the icon out of the row.
                Text(
                    modifier = Modifier.weight(1f),
                    text = title,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
                // Close calls onClose only, so callers that want it to behave like dismissal must
                // pass the same lambda for both.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Close",
                    modifier = Modifier.testTag("dialogClose").clickable { onClose() }
                )
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().testTag("dialogContent"),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
                content = {
                    Text(
                        text = content,
                        style = labelNormal.copy(color = Color.White),
                    )
                    if (image != null) {
                        // A Spacer with no size but 16dp padding on every side takes up 32dp,
                        // which sets the gap above the image.
                        Spacer(Modifier.padding(16.dp))
                        Image(
                            painter = painterResource(image),
                            contentDescription = "OS Setup configuration",
                            modifier = Modifier.fillMaxWidth().testTag("dialogImage")
                        )
                    }
                    if (code != null) {
                        // The code section appears only when code is non-null, even an empty
                        // string; the tag sits on the spacer, so tests can find the section
                        // whichever of its three forms is showing.
                        Spacer(Modifier.padding(16.dp).testTag("dialogCode"))
                        // While loading, the spinner replaces the field or box, but codeValue
                        // keeps its text and it is shown again once loading ends.
                        if (loading) {
                            Column(
                                modifier = Modifier.fillMaxWidth().height(80.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                                content = { CircularProgressIndicator() }
                            )
                        } else {
                            if (editable) {
                                // Any change longer than codeMaxLength is dropped whole rather
                                // than cut down: with the default 6, pasting seven characters
                                // leaves the previous value in place.
                                BxOutlinedTextField(
                                    value = codeValue,
                                    onValueChange = {
                                        if (it.length <= codeMaxLength) {
                                            // Input is stored uppercased, so "ab12cd" is kept and
                                            // confirmed as "AB12CD".
                                            codeValue = it.uppercase()
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    testTag = "dialogCodeEditField",
                                    textStyle = TextStyle(
                                        color = Color.White,
                                        textAlign = TextAlign.Center,
                                    ),
                                    isError = false,
                                    maxLines = 1,
                                    colors = OutlinedTextFieldDefaults.colors(
                                        disabledTextColor = white,
                                        focusedContainerColor = Color.Transparent,
                                        unfocusedContainerColor = Color.Transparent,
                                        disabledContainerColor = Color.Transparent,
                                        disabledBorderColor = Color.White,
                                        focusedBorderColor = Color.White,
                                        unfocusedBorderColor = Color.White,
                                        errorContainerColor = Color.Transparent,
                                    ),
                                )
                            } else {
                                // The read-only form shows the code argument itself, not
                                // codeValue, and its text is not sent back on confirm.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .border(1.dp, Color.White, RoundedCornerShape(4.dp))
                                        .padding(16.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        text = code,
                                        textAlign = TextAlign.Center,
                                        style = labelMedium.copy(color = Color.White),
                                    )
                                }
                            }
                        }
                    }
                }
            )
        },
        containerColor = containerColor,
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth()
            ) {
                cancelText?.let {
                    // Cancel uses onDismiss, so callers cannot tell it apart from a tap outside
                    // the dialog.
                    OutlinedButton(
                        Modifier.weight(1f).testTag("dialogCancel"),
                        onDismiss,
                        it,
                        false,
                    )
                    // In the row this 8dp padding gives a 16dp gap, and it is added only when the
                    // cancel button exists, so a lone confirm button takes the full width.
                    Spacer(Modifier.padding(8.dp))
                }
                // A null confirmText still draws the button, with an empty label.
                Button(
                    Modifier.weight(1f).testTag("dialogConfirm"),
                    {
                        if (editable) {
                            // Only the editable form reports the typed code; codeValue is already
                            // uppercased and no longer than codeMaxLength.
                            onConfirm(codeValue)
                        } else {
                            // Non-editable dialogs confirm with null even when a code is
                            // displayed.
                            onConfirm(null)
                        }
                    },
                    confirmText ?: "",
                    false,
                    if (editable) {
                        // The fifth argument is true only when the length is exactly
                        // codeMaxLength: with the default 6, "AB12" gives false and "AB12CD" gives
                        // true.
                        codeValue.length == codeMaxLength
                    } else {
                        // Without an editable field there is nothing to check, so this is always
                        // true.
                        true
                    },
                    danger = dangerousAction,
                )
            }
        },
    )
}
