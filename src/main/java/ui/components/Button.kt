/*
 * Wraps the Material3 button with 8 dp rounded corners and no content padding. It picks colors
 * from the danger and secondary flags and shows a spinner, a text label or caller content.
 */
package ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import ui.theme.labelMedium
import unnamed.delete
import unnamed.white
import unnamed.yellow100

@Composable
fun Button(modifier: Modifier = Modifier.testTag("button"), onClick: () -> Unit, text: String = "",
           xLargeButton: Boolean = true, enabled: Boolean = true, loading: Boolean = false,
           danger: Boolean = false, secondary:Boolean =  false, content: @Composable() () -> Unit = {}) {

    // danger wins when both flags are true; with neither set, the theme's default button colors
    // apply.
    val colors = if (danger) {
        ButtonDefaults.buttonColors(containerColor = delete, contentColor = white)
    } else {
        if (secondary) {
            ButtonDefaults.buttonColors(containerColor = yellow100, contentColor = white)
        } else {
            ButtonDefaults.buttonColors()
        }
    }

    androidx.compose.material3.Button(onClick = onClick,
        modifier = modifier,
        enabled = enabled && !loading,
        shape = RoundedCornerShape(8.dp),
        colors = colors,
        contentPadding = PaddingValues(0.dp)) {

        // While loading, a spinner replaces both the label and the content.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.padding(8.dp))
        } else {
            // Content is drawn only when text is empty; xLargeButton gives 16 dp padding and
            // labelMedium, otherwise 8 dp and the default style.
            if (text.isNotEmpty()) {
                Text(text, modifier = Modifier.padding(if(xLargeButton) 16.dp else 8.dp),
                    style = if(xLargeButton) labelMedium else TextStyle.Default)
            } else {
                content()
            }
        }
    }
}
