/*
 * Kinds of bottom sheet a camera screen can open.
 */
package ui.connect.camera

enum class CameraBottomSheetType { FEEDBACK, PICK_TEMPLATE_TO_LOAD_IN_CAMERA }
