package ui.connect

// Steps of the camera configuration the user has seen, shown checked on the main actions.
enum class CameraStep { SETTINGS, AREAS, ALARMS }
