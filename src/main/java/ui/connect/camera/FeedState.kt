package ui.connect.camera

// current is the time of the frame to show.
data class FeedState(val current: String)
