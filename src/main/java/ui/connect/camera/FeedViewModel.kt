/*
 * Publishes the current UTC time as an ISO local date-time string into a state flow once a second,
 * while a coroutine loop started by startUpdate runs; stopUpdate cancels that loop. Until the
 * first tick the flow holds a FeedState built from an empty string.
 */
package ui.connect.camera

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.toLocalDateTime
import utils.safeLaunch

class FeedViewModel : ViewModel() {
    val state = MutableStateFlow(FeedState(""))
    private var updateJob: Job? = null

    fun startUpdate() {
        // Cancelling any earlier loop first keeps repeated calls from running two timers.
        stopUpdate()
        updateJob = viewModelScope.safeLaunch {
            while (isActive) {
                update()
                delay(1000)
            }
        }

    }

    fun stopUpdate() {
        updateJob?.cancel()
    }

    @OptIn(ExperimentalTime::class)
    fun update() {
        val time = Clock.System.now().toLocalDateTime(TimeZone.UTC).format(LocalDateTime.Formats.ISO)
        state.value = state.value.copy(current = time)
    }
}
