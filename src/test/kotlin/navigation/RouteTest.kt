package navigation

import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The routing rules the top bar and the connect flow rest on.
 */
class RouteTest {
    @Test
    fun `connect routes carry either the scanned code or the typed network`() {
        assertEquals("connect?qrCode=WIFI:S:box;;&network=&password=", buildRouteForConnect("WIFI:S:box;;"))
        assertEquals("connect?qrCode=&network=box&password=secret", buildRouteForConnect("box", "secret"))
    }

    @Test
    fun `signed-out screens go back to the landing, the menu shows on the signed-in ones`() {
        // The top bar's back replaces the stack by SignupSignin for these, by Main for the others.
        assertEquals(
            listOf(Route.SignupSignin, Route.Login, Route.Registration, Route.ResetPassword, Route.ChangePassword),
            Route.entries.filter { it.isUnauthenticated }
        )
        assertEquals(
            listOf(Route.Main, Route.Profile, Route.Templates, Route.BrowserUpdate),
            Route.entries.filter { it.showToolbarActions }
        )
    }

    @Test
    fun `a finished device flow returns to the home screen with Main's top bar`() {
        // The top bar looks a destination up by its path: the first entry with that path wins.
        assertEquals(Route.Main, Route.entries.first { it.path == Route.Default.path })
    }
}
