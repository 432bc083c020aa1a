/*
 * Checks pure alarm rules: output state labels and their inversion, which output configurations
 * count as complete, and how the zoom route mode is parsed back from a string.
 */
package ui.connect.camera

import data.models.camera.AlarmOutputType
import data.models.camera.AreaPositionEnum
import data.models.camera.Camera
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import ui.connect.camera.components.hasOutputRequiredConfigurationValues
import ui.connect.camera.screens.SelectedMode

class AlarmRulesTest {

    @Test
    fun `inverted outputs swap every state`() {
        assertEquals(Triple("ON", "OFF", "OFF"), AlarmOutputType.DEFAULT.settings1?.toLabels(false))
        // Inverting swaps each label of the triple, ON for OFF and OFF for ON.
        assertEquals(Triple("OFF", "ON", "ON"), AlarmOutputType.DEFAULT.settings1?.toLabels(true))
        assertEquals(Triple("OFF", "ON", "OFF"), AlarmOutputType.settingsForAreas(true, true, false, true))
    }

    @Test
    fun `the areas output needs an output on a real area`() {
        val camera = Camera(alarmOutputType = AlarmOutputType.AREAS)
        // The AREAS output is incomplete without an output area. Mapping output 2 to the far area
        // completes it, while BUZZER needs nothing more.
        assertFalse(hasOutputRequiredConfigurationValues(camera))
        assertTrue(hasOutputRequiredConfigurationValues(camera.copy(alarmOutputAreas = mapOf(2 to AreaPositionEnum.far))))
        assertTrue(hasOutputRequiredConfigurationValues(Camera(alarmOutputType = AlarmOutputType.BUZZER)))
    }

    @Test
    fun `the zoom route mode falls back to input`() {
        assertEquals(SelectedMode.OUTPUT, SelectedMode.fromValue(SelectedMode.OUTPUT.value.toString()))
        // A null value falls back to INPUT.
        assertEquals(SelectedMode.INPUT, SelectedMode.fromValue(null))
    }
}
