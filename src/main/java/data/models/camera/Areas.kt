/*
 * Wraps the list of detection areas and derives the drawing scale from the tallest one.
 */
package data.models.camera

import kotlinx.serialization.Serializable
import utils.calculateVisualDimension

@Serializable
data class Areas(val areas: List<Area> = listOf()) {
    val size: Int get() = areas.size

    fun all(): List<Area> = areas

    fun isNotEmpty(): Boolean = areas.isNotEmpty()

    fun firstOrNull(): Area? = areas.firstOrNull()

    /**
     * Returns 1.0 when there are no areas, so the scale still has a reference height.
     */
    fun biggestAreaHeight(): Double = areas.maxOfOrNull { it.height } ?: 1.0

    // Height drawn for all areas, from the camera to the end of the farthest one.
    fun totalHeightAtScale(): Double =
        calculateVisualDimension(areas.maxOfOrNull { it.verticalOffset + it.height } ?: 0.0, biggestAreaHeight())

    /**
     * Size of one metre on screen, scaled the same way as totalHeightAtScale.
     */
    fun scaleFor1Unit(): Double = calculateVisualDimension(1.0, biggestAreaHeight())
}
