/*
 * Checks that buildRouteForConnect fills either the scanned code or the typed network and
 * password, and leaves the other parameters empty.
 */
package navigation

import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The routing rule the connect flow rests on.
 */
class RouteTest {
    @Test
    fun `connect routes carry either the scanned code or the typed network`() {
        assertEquals("connect?qrCode=WIFI:S:box;;&network=&password=", buildRouteForConnect("WIFI:S:box;;"))
        assertEquals("connect?qrCode=&network=box&password=secret", buildRouteForConnect("box", "secret"))
    }
}
