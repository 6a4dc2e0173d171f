package fi.selbenix.maggio.library.ui

import org.json.JSONObject
import java.io.File
import java.nio.file.Files

/**
 * The stand-in server's data folder for the library screen's tests: a copy of the sample data,
 * whose app config [changes] edits.
 */
object UiStubData {
    fun create(changes: JSONObject.() -> Unit = {}): File {
        val target = Files.createTempDirectory("ui-stub-data").toFile()
        File("../stubs/server/data").copyRecursively(target)
        val config = File(target, "appconfig/default.json")
        config.writeText(JSONObject(config.readText()).apply(changes).toString(2))
        return target
    }
}
