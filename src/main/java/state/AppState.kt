/*
 * Application-wide state that the upload screens share.
 */
package state

import data.models.UpdateTypes
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * State shared by the whole app (one instance, a Koin single): the file picked for an upload to
 * the OSD box and the type it is sent as.
 */
class AppState {
    /**
     * A plain var rather than a flow, so setting it does not notify any observer.
     */
    var filepathToUpload: String? = null
    /**
     * Starts as UPDATE_TABLET and can be observed as a flow.
     */
    val updateType = MutableStateFlow(UpdateTypes.UPDATE_TABLET)
}
