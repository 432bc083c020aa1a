/*
 * Addresses the app connects to: the GraphQL backend, its auth service, the firmware file server
 * and the device box.
 */
package unnamed

// The backend stand-in (stubs/backend.py) serves the GraphQL API, the auth service and the files.
const val hasuraEndpoint: String = "http://127.0.0.1:8710/v1/graphql"
const val hasuraAuthEndpoint: String = "http://127.0.0.1:8710/v1/auth"
const val firmwareEndpoint: String = "http://127.0.0.1:8710"

/**
 * Address of the OSD box on the device network (stubs/osd_box.py here).
 */
fun formatTargetEndpoint(): String = "http://127.0.0.1:8720"
