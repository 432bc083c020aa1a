/*
 * Holds the app's route table, plus two builders that fill the Connect path either from a scanned
 * QR code or from a network name and password.
 */
package navigation

/**
 * Every destination of the app. Placeholders in braces are replaced by the callers before they
 * navigate; the top bar reads the flags of the current destination.
 */
enum class Route(
    val path: String,
    val showBack: Boolean = false,
    val showToolbarActions: Boolean = false,
    val isRoot: Boolean = false,
    val isUnauthenticated: Boolean = false,
    val noContentInset: Boolean = false,
) {
    /**
     * SignupSignin and Main are the only roots. Only the sign-in screens are marked
     * isUnauthenticated.
     */
    SignupSignin("signupSignin", isRoot = true, isUnauthenticated = true, noContentInset = true),
    Login("login", showBack = true, isUnauthenticated = true),
    Registration("registration", showBack = true, isUnauthenticated = true),
    ResetPassword("resetPassword", showBack = true, isUnauthenticated = true),
    /**
     * ChangePassword receives its ticket and type through query placeholders.
     */
    ChangePassword("changePassword?ticket={ticket}&type={type}", showBack = true, isUnauthenticated = true),
    Main("main", showToolbarActions = true, isRoot = true, noContentInset = true),
    Profile("profile", showBack = true, showToolbarActions = true),
    Scan("scan", showBack = true),
    Manual("manual", showBack = true),
    /**
     * Connect has three placeholders, and each builder leaves the ones it does not use empty.
     */
    Connect("connect?qrCode={qrCode}&network={network}&password={password}", noContentInset = true),
    Templates("templates", showBack = true, showToolbarActions = true),
    TemplatesEdit("templatesEdit?templateId={templateId}&newTemplate={newTemplate}", noContentInset = true),
    BrowserUpdate("browserUpdate", showBack = true, showToolbarActions = true),
    Internal("internal", showBack = true),
    ConnectCamera("connectCamera"),
    ConnectCameraAreas("cameraAreas"),
    /**
     * areaId, like mode below, is a path segment, so its value must not contain '/'.
     */
    ConnectCameraAreaSettings("cameraAreaSettings/{areaId}"),
    ConnectCameraSettings("cameraSettings"),
    ConnectCameraAlarms("cameraAlarms"),
    ConnectCameraAlarmsZoom("cameraAlarmsZoom/{mode}"),
    ConnectCameraGlobalSettings("cameraGlobalSettings"),
    ConnectCameraOverscan("cameraOverscan"),
    ConnectCameraFeed("cameraFeed"),
    // Where a finished device flow returns: the home screen (Main, listed first, keeps its flags).
    Default("main"),
}

/**
 * QR variant: qrCode is filled while network and password stay empty. For example, "ABC" gives
 * connect?qrCode=ABC&network=&password=.
 */
fun buildRouteForConnect(qrCode: String): String = Route.Connect.path
    .replace("{qrCode}", qrCode).replace("{network}", "").replace("{password}", "")

/**
 * Network variant: network and password are filled while qrCode stays empty. The values are
 * inserted exactly as given.
 */
fun buildRouteForConnect(ssid: String, password: String): String = Route.Connect.path
    .replace("{qrCode}", "").replace("{network}", ssid).replace("{password}", password)
