/*
 * Wraps Material3 OutlinedTextField and passes every field option through unchanged. The field
 * sits in a row between an optional lead button and an optional trail button. By default the
 * colors are Material's outlined colors with all four container states painted
 * textFieldBackground, so the fill stays the same when the field is focused, disabled or in error.
 * maxLines defaults to 1 for a single-line field and to no limit otherwise.
 */
package ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import unnamed.textFieldBackground

/**
 * Outlined text field on the app's field background, with optional buttons on each side of it:
 * modifier applies to the whole row, textFieldModifier and testTag to the field itself.
 */
@Composable
fun BxOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    textFieldModifier: Modifier = Modifier,
    testTag: String = "outlinedTextField",
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    leadButton: @Composable (() -> Unit)? = null,
    trailButton: @Composable (() -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    colors: TextFieldColors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = textFieldBackground,
        unfocusedContainerColor = textFieldBackground,
        disabledContainerColor = textFieldBackground,
        errorContainerColor = textFieldBackground,
    ),
) {
    // Vertical centring lines up the side buttons with the middle of the field rather than its
    // top.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // A null leadButton adds nothing, so the field starts at the row's edge.
        leadButton?.invoke()
        // weight(1f) is chained after textFieldModifier, so the field takes whatever width the
        // buttons leave. testTag comes last and sets the tag that tests use to find the field.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = textFieldModifier.weight(1f).testTag(testTag),
            enabled = enabled,
            readOnly = readOnly,
            textStyle = textStyle,
            label = label,
            placeholder = placeholder,
            trailingIcon = trailingIcon,
            isError = isError,
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = maxLines,
            colors = colors,
        )
        // Drawn after the field, so the trail button sits at the end of the row.
        trailButton?.invoke()
    }
}
