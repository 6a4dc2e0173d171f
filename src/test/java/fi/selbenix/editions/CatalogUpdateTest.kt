/*
 * Serves a freshly built SQLite catalog from a local HTTP server and checks the edition stack that
 * reads it. The stack is a list provider that fetches one catalog file per organization from a URL
 * template, the public provider on top of it, and an updater that pulls the files. The first test
 * runs the update, then pages editions by product tag and looks one up by id. The second writes
 * one organization's file directly, leaves the other's absent, and checks that paging works with
 * no update. waitFor polls a flag while idling the main looper, because the providers report
 * through callbacks.
 */
package fi.selbenix.editions

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.editions.internal.EditionProviderImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The catalog update as Editions' init wires it: the organization's issue list (an SQLite
 * catalog) comes from the server, and the editions are then read through the public provider.
 */
@RunWith(RobolectricTestRunner::class)
class CatalogUpdateTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val daily1 = UUID.fromString("0b6c9f2e-0d1f-4b57-9a64-1f6b3c2a0001")
    private val daily2 = UUID.fromString("0b6c9f2e-0d1f-4b57-9a64-1f6b3c2a0002")
    /**
     * Paths requested from the catalog context, in order, so the test can check that there was
     * exactly one fetch.
     */
    private val requests = mutableListOf<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The /catalog/ prefix matches any file below it, and every request gets the same catalog
        // whichever organization it names.
        createContext("/catalog/") { exchange ->
            requests += exchange.requestURI.path
            val body = organizationCatalog()
            exchange.responseHeaders.add("Content-Type", "application/vnd.sqlite3")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    /** The catalog of organization "acme": two issues of its product "daily". */
    private fun organizationCatalog(): ByteArray {
        // The served file is rebuilt from scratch on each call, and deleting it first keeps rows
        // from an earlier call from doubling up.
        val file = File(context.cacheDir, "served-acme.sqlite3").apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE meta (key TEXT, value TEXT)")
            // Key-value metadata the catalog carries alongside its issue rows.
            db.execSQL("INSERT INTO meta VALUES ('issues_hash', 'h1'), ('generation', '1')")
            db.execSQL(
                "CREATE TABLE issues (uuid TEXT, name TEXT, issue_description TEXT, is_available_free INTEGER, " +
                    "master_cover_json TEXT, metadata_version INTEGER, package_version INTEGER, org_tag TEXT, " +
                    "product_name TEXT, product_tag TEXT, published_at TEXT)",
            )
            val cover = """{"width": 600, "height": 800, "url": "http://127.0.0.1/cover.jpg"}"""
            // The two issues share a product and differ only in id, name and publication day, so
            // ordering is decided by day 02 being newer.
            for ((uuid, day) in listOf(daily1 to "01", daily2 to "02")) {
                db.execSQL(
                    "INSERT INTO issues VALUES (?, ?, NULL, 0, ?, 1, 1, 'acme', 'Acme Daily', 'daily', ?)",
                    arrayOf(uuid.toString(), "Daily $day", cover, "2024-05-${day}T06:00:00+00:00"),
                )
            }
        }
        // The bytes are read after use has closed the database, so the file on disk is complete.
        return file.readBytes()
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        // Throws after twenty seconds, with the awaited step named in the message.
        while (!done()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out: $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun updateBringsTheIssueListIntoTheCatalog() {
        // The catalog directory for internal storage; the !! fails the test if none is available.
        val storageDir = DataStorage.catalogDatabaseDir(context, StorageOption.INTERNAL)!!.absolutePath
        val listProvider = EditionsDatabaseListProvider(
            storageDir,
            "http://127.0.0.1:${server.address.port}/catalog/{{org}}.sqlite3",
            listOf("acme"),
            AppdataNetworkingImpl(context),
        )
        val editionProvider: EditionProvider = EditionProviderImpl(listProvider)
        // The on-disk provider joins the list provider in the updater and works through the
        // UI-thread executor and the shared file-system executor.
        val onDisk = OnDiskEditionsProvider(
            context, UiThreadExecutor.INSTANCE, ExecutorPool.INSTANCE.fsExecutor, StorageOption.INTERNAL, editionProvider,
        )

        var updated: Boolean? = null
        // The callback receives whether the update succeeded, and null means it has not reported
        // yet.
        EditionUpdater(listProvider, onDisk).updateEditions { updated = it }
        waitFor("catalog update") { updated != null }
        assertTrue(updated!!)
        assertEquals(listOf("/catalog/acme.sqlite3"), requests)

        var page: Result<Page>? = null
        // Tags take the form organization/product, which matches productTag on the returned
        // editions.
        editionProvider.editions(tags = listOf("acme/daily")).next { page = it }
        waitFor("first page") { page != null }
        // getOrThrow rethrows if the page came back as a failure.
        val editions = page!!.getOrThrow().editions
        // Newest first.
        assertEquals(listOf(daily2, daily1), editions.map { it.id })
        assertEquals("Daily 02", editions[0].title)
        assertEquals("acme/daily", editions[0].productTag)
        assertEquals(600, editions[0].coverSize.width)

        var found: Edition? = null
        editionProvider.edition(daily1) { found = it }
        waitFor("edition by id") { found != null }
        assertEquals("Daily 01", found!!.title)
    }

    @Test
    fun anOrganizationWithoutItsCatalogFileYetLeavesTheOthersReadable() {
        // mkdirs is needed because no update runs in this test to create the directory.
        val storageDir = DataStorage.catalogDatabaseDir(context, StorageOption.INTERNAL)!!.apply { mkdirs() }
        File(storageDir, "acme.sqlite3").writeBytes(organizationCatalog())
        // Deleting beta's file makes sure the second organization has no catalog on disk.
        File(storageDir, "beta.sqlite3").delete()
        val listProvider = EditionsDatabaseListProvider(
            storageDir.absolutePath, "http://127.0.0.1:${server.address.port}/catalog/{{org}}.sqlite3",
            listOf("acme", "beta"), AppdataNetworkingImpl(context),
        )

        // No updater runs here, so the provider must read the file that is present and cope with
        // the missing one.
        val editionProvider: EditionProvider = EditionProviderImpl(listProvider)

        var page: Result<Page>? = null
        editionProvider.editions(tags = listOf("acme/daily")).next { page = it }
        waitFor("first page") { page != null }
        assertEquals(listOf(daily2, daily1), page!!.getOrThrow().editions.map { it.id })
    }
}
