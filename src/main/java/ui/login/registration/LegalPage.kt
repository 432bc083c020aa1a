/*
 * Shows a full-screen page with a back button above a block of Markdown text; LegalPageRoute
 * passes its arguments straight to LegalPageScreen.
 */
package ui.login.registration

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.m3.Markdown

@Composable
fun LegalPageRoute(text: String, onBack: () -> Unit) {
    LegalPageScreen(text, onBack)
}

@Composable
fun LegalPageScreen(text: String, onBack: () -> Unit) {
    // The back button is an item in the same list as the text, so it scrolls out of view with long
    // text.
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item {
            IconButton(onClick = onBack, modifier = Modifier.padding(8.dp)) {
                Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "Back")
            }
        }
        item {
            // The whole text is one item, so it is laid out in a single pass.
            Markdown(
                content = text,
                modifier = Modifier.padding(8.dp)
            )

        }
    }
}
