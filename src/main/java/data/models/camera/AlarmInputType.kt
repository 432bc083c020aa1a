/*
 * Alarm input modes. FORCED raises the alarm whether the input is up or down.
 */
package data.models.camera

import kotlinx.serialization.Serializable

// up and down tell whether the alarm is on while the input is up or down.
@Serializable
enum class AlarmInputType(val up: Boolean, val down: Boolean) {
    DEFAULT(up = true, down = false),
    FORCED(up = true, down = true),
    INVERTED(up = false, down = true),
}
