/*
 * Places content on the desktop system clipboard; the selection also registers itself as clipboard
 * owner.
 */
package ui.components

import androidx.compose.runtime.Composable
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

@Composable
fun openShareModal(title: String, subject: String, content: String, onDone: () -> Unit) {
    // Desktop: copy to clipboard
    Toolkit.getDefaultToolkit().systemClipboard.let {
        val selection = StringSelection(content)
        it.setContents(selection, selection)
    }
}
