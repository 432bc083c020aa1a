/*
 * Preset states of the three alarm outputs for each output mode, turned into ON/OFF labels for
 * display. Every mode except AREAS fixes its rows in the constructor.
 */
package data.models.camera

import kotlinx.serialization.Serializable

/**
 * settings1, settings2 and settings3 are the states of outputs 1 to 3 on alarm, without alarm and
 * on diagnostic; AREAS builds its rows from the outputs' areas.
 */
@Serializable
enum class AlarmOutputType(
    val settings1: OutputStates? = null,
    val settings2: OutputStates? = null,
    val settings3: OutputStates? = null,
) {
    /**
     * DEFAULT and WARNING set only two rows, so their settings3 stays null.
     */
    DEFAULT(OutputStates(true, false, false), OutputStates(false, true, false)),
    WARNING(OutputStates(true, true, false), OutputStates(false, false, true)),
    BUZZER(OutputStates(true, false, true), OutputStates(false, true, false), OutputStates(false, false, true)),
    /**
     * AREAS has no preset rows, so all three settings are null. Its labels come from
     * settingsForAreas.
     */
    AREAS,
    MODE5(OutputStates(true, false, false), OutputStates(false, true, false), OutputStates(false, true, true));

    /**
     * output != inverted acts as an XOR. With inverted true, (true, false, false) becomes OFF, ON,
     * ON.
     */
    data class OutputStates(val output1: Boolean, val output2: Boolean, val output3: Boolean) {
        // An inverted configuration swaps every output's state.
        fun toLabels(inverted: Boolean): Triple<String, String, String> =
            Triple(label(output1 != inverted), label(output2 != inverted), label(output3 != inverted))

        private fun label(on: Boolean) = if (on) "ON" else "OFF"
    }

    companion object {
        /**
         * Builds one AREAS row from the outputs the caller marks, with the same inversion applied
         * as for the preset rows.
         */
        fun settingsForAreas(inverted: Boolean, output1: Boolean, output2: Boolean, output3: Boolean) =
            OutputStates(output1, output2, output3).toLabels(inverted)
    }
}
