package ui.connect.camera

// CONFIGURATION edits the connected camera, TEMPLATE edits a stored template.
enum class WorkingMode { CONFIGURATION, TEMPLATE }
