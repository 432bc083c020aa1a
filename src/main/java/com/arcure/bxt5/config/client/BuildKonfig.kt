/*
 * Compile-time constants read across the app: a debug flag, the camera API's base address, the
 * feed and documentation addresses under it, and a configuration model version.
 */
package com.arcure.bxt5.config.client

/**
 * Build constants. The endpoints point at the stand-ins of stubs/ on this machine.
 */
object BuildKonfig {
    const val IS_DEBUG: Boolean = true
    const val CAMERA_ENDPOINT: String = "http://127.0.0.1:8730"
    const val CAMERA_FEED: String = "http://127.0.0.1:8730/feed"
    const val CAMERA_DOCUMENTATION_LINK: String = "http://127.0.0.1:8730/documentation"
    const val CONFIGURATION_MODEL_VERSION: Int = 1
}
