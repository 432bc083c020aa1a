/*
 * Draws one selectable row for a Downloadable file. A leading icon or inset shows whether it is
 * downloaded, a middle column shows a label built from the file name and an alarm count, and a
 * trailing checkbox shows whether it is in pickedFiles. The row only reads pickedFiles.value and
 * never changes it. That read happens during composition, so the checkbox follows any change to
 * the shared state.
 */
package ui.connect.osd

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.download_number_of_alarms

import data.models.Downloadable

import org.jetbrains.compose.resources.pluralStringResource

import ui.theme.labelMedium
import ui.theme.labelNormal

class FileRowContent(private val file: Downloadable, private val pickedFiles: MutableState<List<Downloadable>>):
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (file.isDownloaded) {
                Icon(
                    imageVector = Icons.Rounded.DownloadDone,
                    "Downloaded",
                    modifier = Modifier.padding(start = 16.dp, end = 8.dp),
                    tint = Color.Green
                )
            }
            else {
                // Keeps only the 16dp start inset, so without the icon the text starts further
                // left by the icon's width plus 8dp.
                Spacer(Modifier.padding(start = 16.dp))
            }
            // weight(1f) gives this column all leftover width, which pushes the checkbox to the
            // row's end edge.
            Column(
                modifier = Modifier
                    .padding(end = 16.dp, bottom = 16.dp, top = 16.dp)
                    .weight(1f),
                horizontalAlignment = Alignment.Start) {
                // The label is built from parts 4 to 8 of the underscore-separated file name
                val fileNameSplitted = file.name.split("_")
                // The name needs at least nine underscore parts or indexing throws. For example,
                // "a_b_c_d_E_F_G_H_I" gives "E F G H:I".
                Text(text = fileNameSplitted[4] + " " + fileNameSplitted[5] + " " + fileNameSplitted[6] + " " + fileNameSplitted[7] + ":" + fileNameSplitted[8],
                    modifier = Modifier.fillMaxWidth(),
                    style = labelMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    minLines = 1
                )
                Spacer(Modifier.height(16.dp))
                // The alarm count is passed twice: first to pick the plural form, then as the
                // format argument. For example, 1 selects the singular text with "1" in it.
                Text(text = pluralStringResource(resource = Res.plurals.download_number_of_alarms, file.alarm.size, file.alarm.size),
                    modifier = Modifier.fillMaxWidth(),
                    style = labelNormal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    minLines = 1
                )
            }
            // Membership uses Downloadable's equals, so any equal instance in the list counts as
            // selected.
            if (pickedFiles.value.contains(file)) {
                Icon(
                    imageVector = Icons.Default.CheckBox,
                    "Selected",
                    modifier = Modifier.padding(end = 16.dp)
                )
            } else {
                Icon(imageVector = Icons.Default.CheckBoxOutlineBlank, "Unselected", modifier = Modifier.padding(end = 16.dp))
            }
        }
    }

}
