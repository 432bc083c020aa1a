/*
 * Starts the Python stub servers in stubs/ on fixed local ports and builds the app's Koin graph
 * for tests, and gives await for polling asynchronous results. Each server is launched at most
 * once per JVM and then shared by every test.
 */
package testutil

import di.setupKoin
import java.io.File
import java.net.Socket
import java.nio.file.Files
import org.koin.core.Koin

/**
 * Starts the stand-ins of stubs/ (once per test run, unless one already listens) and the app's
 * own Koin modules, with the user's folders moved to a temporary directory.
 */
object TestApp {
    /**
     * Created, and user.home pointed at it, as soon as TestApp is first used.
     */
    val home: File = Files.createTempDirectory("app-home").toFile().also {
        System.setProperty("user.home", it.absolutePath)
    }

    /**
     * Reading home first forces its initializer, so user.home already points at the temporary
     * directory when setupKoin builds the modules.
     */
    val koin: Koin by lazy { home; setupKoin().koin }

    fun backend() = standIn("backend.py", 8710)
    fun osdBox() = standIn("osd_box.py", 8720)
    fun camera() = standIn("camera.py", 8730)

    private val started = mutableMapOf<Int, Process>()

    @Synchronized
    private fun standIn(script: String, port: Int) {
        // A listener already on the port, such as a server left running by an earlier run, is
        // reused without launching python3.
        if (started.containsKey(port) || listening(port)) return
        val log = File("target/standin-$script.log").also { it.parentFile.mkdirs() }
        val process = ProcessBuilder("python3", "stubs/$script")
            .redirectErrorStream(true).redirectOutput(log).start()
        started[port] = process
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Polls at most 100 times, 100 ms apart, so a server gets about ten seconds to start
        // listening.
        repeat(100) {
            if (listening(port)) return
            Thread.sleep(100)
        }
        error("stubs/$script did not start, see $log")
    }

    private fun listening(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess
}

// Waits until the app's asynchronous work makes condition true.
fun await(condition: () -> Boolean) {
    // The deadline is 20 seconds; the condition is polled every 20 ms and the check fails with
    // "timed out" once the deadline passes.
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
