/*
 * Upload kinds for the OSD box, each with its wire name and its display string.
 */
package data.models

import garsarel.composeapp.generated.resources.Res
import garsarel.composeapp.generated.resources.configuration
import garsarel.composeapp.generated.resources.update
import org.jetbrains.compose.resources.StringResource

/**
 * What an upload to the OSD box carries; the OSD box files it under the type's name.
 */
enum class UpdateTypes(val value: String) {
    UPDATE_TABLET("update"),
    CONFIGURATION("configuration");

    /**
     * The when is exhaustive, so adding a constant fails to compile until it gets a string
     * resource here.
     */
    fun toStringRes(): StringResource = when (this) {
        UPDATE_TABLET -> Res.string.update
        CONFIGURATION -> Res.string.configuration
    }
}
