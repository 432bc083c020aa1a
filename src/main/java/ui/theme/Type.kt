/*
 * Text styles shared by the UI, built from the palette colours: a 12 sp body style, 14 and 16 sp
 * labels, and yellow variants of those labels.
 */
package ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import unnamed.typography700
import unnamed.typography900
import unnamed.yellow900

val bodySmall = TextStyle(fontSize = 12.sp, color = typography700)
val labelNormal = TextStyle(fontSize = 14.sp, color = typography900)
val labelMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium, color = typography900)
/**
 * copy keeps the 16 sp medium weight and changes only the colour.
 */
val labelMediumYellow = labelMedium.copy(color = yellow900)
/**
 * Derived from labelNormal, so 14 sp, normal weight and underlined.
 */
val labelYellowUnderLine = labelNormal.copy(color = yellow900, textDecoration = TextDecoration.Underline)
