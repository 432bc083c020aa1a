/*
 * Models the progress of connecting to a device and moving files, as the connect screen reads it
 * from ConnectViewModel.
 */
package ui.connect

import data.models.HelloResponse

/**
 * Steps of the connect flow; the steps with progress show a progress indicator instead of the
 * device screen.
 */
enum class NetworkState(val withProgress: Boolean = false) {
    Connecting(true),
    Identify(true),
    /**
     * Connected, Transferring, Failed and Done take the default, so they show the device screen
     * rather than a progress indicator.
     */
    Connected,
    Transferring,
    Uploading(true),
    Downloading(true),
    Failed,
    Done
}

/**
 * progress and totalProgress are fractions from 0 to 1 (a negative progress means an unknown
 * size); totalFiles is -1 when the number of files is unknown.
 */
data class ConnectState(
    val state: NetworkState = NetworkState.Connecting,
    val message: String = "",
    val connectedTo: HelloResponse? = null,
    val confirmed: Boolean = false,
    val progress: Float? = null,
    val totalProgress: Float? = null,
    val totalFiles: Int = -1
)
