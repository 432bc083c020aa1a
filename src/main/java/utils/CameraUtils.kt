/*
 * Converts distances between metres and feet and scales real distances to drawing size. Only
 * meterToFeet rounds, to two decimals, so feetToMeter returns an unrounded value.
 */
package utils

import kotlin.math.pow
import kotlin.math.roundToLong

private const val FEET_PER_METER = 3.28084

// Height in dp the biggest area is drawn with.
private const val BIGGEST_AREA_VISUAL_HEIGHT = 200.0

fun roundTo(value: Double, decimals: Int): Double {
    val factor = 10.0.pow(decimals)
    // Example: 3.28084 with 2 decimals becomes 328.084, rounds to 328, then divides back to 3.28.
    return (value * factor).roundToLong() / factor
}

fun meterToFeet(meters: Double): Double = roundTo(meters * FEET_PER_METER, 2)

fun feetToMeter(feet: Double): Double = feet / FEET_PER_METER

// Scales a distance in metres to dp, so that the biggest area is drawn BIGGEST_AREA_VISUAL_HEIGHT high.
fun calculateVisualDimension(actualValue: Double, maxAreaHeight: Double): Double =
    actualValue * BIGGEST_AREA_VISUAL_HEIGHT / maxAreaHeight
