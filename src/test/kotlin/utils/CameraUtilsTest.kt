/*
 * Checks rounding, metre–feet conversion and the drawing scale of camera areas.
 */
package utils

import data.models.camera.Area
import data.models.camera.Areas
import kotlin.test.Test
import kotlin.test.assertEquals

class CameraUtilsTest {

    @Test
    fun `rounds and converts units`() {
        // The sum is 0.30000000000000004, which rounds to 0.3.
        assertEquals(0.3, roundTo(0.1 + 0.2, 2))
        assertEquals(-1.24, roundTo(-1.2449, 2))
        assertEquals(3.28, meterToFeet(1.0))
        assertEquals(1.0, roundTo(feetToMeter(3.28084), 2))
        assertEquals(2.5, roundTo(feetToMeter(meterToFeet(2.5)), 2))
    }

    @Test
    fun `areas are drawn to the scale of the biggest area`() {
        // The biggest area (6 m) is drawn 200 dp high; everything else follows that scale.
        val areas = Areas(listOf(Area(id = "a", height = 3.0), Area(id = "b", verticalOffset = 3.0, height = 6.0)))
        // At 200 dp for the biggest area's 6 m, the 3 m area is 3/6 × 200 = 100 dp. The areas span
        // 0–9 m, so 9 × 200/6 = 300 dp.
        assertEquals(100.0, calculateVisualDimension(3.0, areas.biggestAreaHeight()))
        assertEquals(300.0, areas.totalHeightAtScale())
        assertEquals(200.0 / 6, areas.scaleFor1Unit())
    }
}
