package ui.browseForUpdateImage

// The firmware images offered for download; the switch labels follow this order.
enum class BrowseUpdateImageType { CAMERA, BXT5 }
