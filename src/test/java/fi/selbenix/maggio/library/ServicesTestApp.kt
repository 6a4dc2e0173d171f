package fi.selbenix.maggio.library

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.StubServer
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * The whole app against the stand-in server, for the services tests: the server serves a copy of
 * its data folder whose sample app config gets the members a test gives (raw JSON, where
 * `${BASE_URL}` is the server's address), and files that a test adds to the folder. Call [start] from `@BeforeClass`, before the Application
 * starts, and [stop] from `@AfterClass`.
 */
object ServicesTestApp {
    lateinit var stub: StubServer
        private set
    /** The copy of the data folder that the server serves. */
    var dataDir: File? = null
        private set
    private var previousServer: String? = null

    fun start(vararg appConfigMembers: String, files: Map<String, String> = emptyMap()) {
        val data = Files.createTempDirectory("stub-data").toFile()
        File("../stubs/server/data").copyRecursively(data)
        files.forEach { (path, text) -> File(data, path).apply { parentFile.mkdirs() }.writeText(text) }
        val config = File(data, "appconfig/default.json")
        // Members that the sample config has already are replaced.
        val json = JsonParser.parseString(config.readText()).asJsonObject
        appConfigMembers.forEach { member ->
            JsonParser.parseString("{$member}").asJsonObject.entrySet().forEach { (key, value) -> json.add(key, value) }
        }
        config.writeText(GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create().toJson(json))
        dataDir = data
        stub = StubServer.start(0, data)
        previousServer = System.setProperty(LibraryApplication.SERVER_PROPERTY, stub.baseUrl())
    }

    fun stop() {
        stub.stop()
        System.setProperty(LibraryApplication.SERVER_PROPERTY, previousServer ?: "")
        dataDir?.deleteRecursively()
    }

    /** Launches the app as its launcher icon does and opens the library screen that it starts. */
    fun launchLibrary(): ActivityScenario<LibraryActivity> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // On a device the manifest's startup provider does this as the process starts; Robolectric
        // creates manifest providers only when they are first asked for.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val started = ActivityScenario.launch(LaunchActivity::class.java).use {
            waitFor { shadowOf(app).nextStartedActivity }
        }
        assertEquals(LibraryActivity::class.java.name, started.component?.className)
        return ActivityScenario.launch<LibraryActivity>(started).also { idle() }
    }

    /** Runs the main looper, its clock moving on, until [get] gives a value (30 s at most). */
    fun <T : Any> waitFor(get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            get()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out in state ${Provider.static.standaloneState.state.value}")
    }

    fun waitUntil(done: () -> Boolean) {
        waitFor { true.takeIf { done() } }
        assertTrue(done())
    }

    fun idle(duration: Duration = Duration.ofMillis(500)) {
        shadowOf(Looper.getMainLooper()).idleFor(duration)
    }
}

/**
 * A server on 127.0.0.1 for the endpoints with real work that the stand-in server does not have
 * (push registration, OAuth2 tokens): it keeps every request and gives each path its answer.
 */
class RecordingServer(private val answers: Map<String, String>) {
    class Request(val path: String, val method: String, val authorization: String?, val body: String)

    private val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
    private val received = mutableListOf<Request>()

    val requests: List<Request> get() = synchronized(received) { received.toList() }
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            synchronized(received) {
                received += Request(path, exchange.requestMethod, exchange.requestHeaders.getFirst("Authorization"), exchange.requestBody.readBytes().decodeToString())
            }
            val answer = answers[path]?.toByteArray()
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, answer?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> answer?.let { out.write(it) } }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
