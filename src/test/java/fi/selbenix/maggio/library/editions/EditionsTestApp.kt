package fi.selbenix.maggio.library.editions

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.editionAsync
import fi.selbenix.maggio.library.LibraryApplication
import fi.selbenix.maggio.library.Provider
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf
import server.StubServer

/**
 * The app started against the stand-in server and its editions sample data
 * (stubs/server/data/editions: organization "demo" with products daily, weekly and supplement):
 * the editions tests reach the Editions SDK through what the app's start built.
 */
object EditionsTestApp {
    val DAILY_0: UUID = UUID.fromString("6f1c2d3e-4a5b-4c6d-8e7f-000000000101")
    val DAILY_1: UUID = UUID.fromString("6f1c2d3e-4a5b-4c6d-8e7f-000000000102")
    val DAILY_2: UUID = UUID.fromString("6f1c2d3e-4a5b-4c6d-8e7f-000000000103")
    val WEEKLY_1: UUID = UUID.fromString("6f1c2d3e-4a5b-4c6d-8e7f-000000000201")
    val SUPPLEMENT_1: UUID = UUID.fromString("6f1c2d3e-4a5b-4c6d-8e7f-000000000301")

    private var stub: StubServer? = null

    /** For @BeforeClass: the stand-in server, and the app pointed at it. */
    fun startServer() {
        val server = StubServer.start(0, File("../stubs/server/data"))
        stub = server
        System.setProperty(LibraryApplication.SERVER_PROPERTY, server.baseUrl())
    }

    /** For @AfterClass. */
    fun stopServer() {
        stub?.stop()
        System.setProperty(LibraryApplication.SERVER_PROPERTY, "http://127.0.0.1:9")
    }

    /**
     * The editions part that the app's start built, once its catalog is in (the install-time
     * permissions granted first, as a device does).
     */
    fun standalone(): EditionsStandalone {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val standalone = waitFor("the app's editions", 60_000) { Provider.editionsStandalone.get() }
        var updated: Boolean? = null
        MainScope().launch { updated = standalone.suspendUpdateFeed() }
        waitFor("catalog update") { updated }
        check(updated == true) { "catalog update failed" }
        return standalone
    }

    fun edition(standalone: EditionsStandalone, id: UUID): Edition {
        var result: Result<Edition?>? = null
        MainScope().launch { result = runCatching { standalone.editions.editionProvider.editionAsync(id) } }
        waitFor("edition $id") { result }
        return result!!.getOrThrow() ?: throw AssertionError("edition $id not in the catalog")
    }

    /** Runs the main looper until [get] gives a value; downloads call back on it. */
    fun <T : Any> waitFor(what: String, timeoutMillis: Long = 30_000, get: () -> T?): T {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            get()?.let { return it }
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out: $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    fun waitUntil(what: String, timeoutMillis: Long = 30_000, done: () -> Boolean) {
        waitFor(what, timeoutMillis) { if (done()) Unit else null }
    }
}
