/*
 * Builds an in-memory SQLite connection that attaches one catalog file per organization, and
 * answers edition and product lookups across them by joining per-organization SELECTs with UNION.
 * open must run first; until then, and after close, every query returns an empty result or null.
 * Methods returning a Paginator must be called on the main thread and hand their SQL, the shared
 * mutex and a row reader to PaginatorImpl. Single-edition, count and product lookups must run off
 * the main thread. The attached-organization list and the issues_ext flag are both set in open,
 * and they decide which tables and columns each query string contains.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import android.database.sqlite.SQLiteDatabaseCorruptException

import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionsProduct
import fi.selbenix.editions.Paginator
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.TimeZone
import java.util.UUID

import kotlinx.coroutines.sync.Mutex

internal class CatalogDatabase(
    private val organizations: List<String>,
    private val databasePath: String,
    private val mutex: Mutex,
) {

    /**
     * Null before open and after close; each public query method checks it first and returns an
     * empty result when it is null.
     */
    private var database: SQLiteDatabase? = null
    /**
     * Set in open from the attached organizations. When true, queries LEFT JOIN issues_ext and add
     * its columns. Each reader captures the value current when its query is built, so its column
     * layout matches that query.
     */
    private var issuesExtTableExists: Boolean = false
    /**
     * Holds only organizations whose file existed and attached without error, in the iteration
     * order of databases. All UNION queries are built from this list, not from organizations.
     */
    private val attachedOrganizations = mutableListOf<String>()

    /**
     * Tracked so that close can invalidate every paginator it handed out. The list grows with each
     * paginator-returning call until close clears it.
     */
    private val paginators = mutableListOf<PaginatorImpl>()
    /**
     * Pattern XXX with GMT prints a zero offset as "Z". The same instance is passed to every
     * EditionDatabaseReader and used for the date filters.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }
    /**
     * For example, organization "abc" maps to databasePath/abc.sqlite3 and is attached under the
     * alias "abc".
     */
    private val databases: Map<String, OrganizationCatalogDatabase> =
        organizations.associateWith { org ->
            OrganizationCatalogDatabase(org, File(databasePath, "$org.sqlite3"))
        }

    /**
     * Fetches editions with the given name for a product.
     */
    fun editions(
        productName: String,
        productTag: ProductTag,
        batchSize: Int?,
    ): Paginator {

        Assertions.assertMainThread()

        val database = database ?: return EmptyPaginator()

        val columns = getColumnsForQuery()
        val allIssuesQuery = allIssuesQuery()
        // Single quotes are doubled for SQL string literals, so "it's" becomes 'it''s'.
        val organizationTag = productTag.organization.replace("'", "''")
        val productTag = productTag.product.replace("'", "''")
        // The inner SELECTs name columns by innerQueryName and this outer SELECT names them by
        // dbName. It filters the union by name, organization and product, newest first.
        val query = """
            SELECT $columns
            FROM ($allIssuesQuery)
            WHERE name = '${productName.replace("'", "''")}'
              AND org_tag = '$organizationTag'
              AND product_tag = '$productTag'
            ORDER BY published_at DESC
        """.trimIndent()

        // A null batchSize becomes pageSize 0.
        val paginator = PaginatorImpl(
            pageSize = batchSize ?: 0,
            query = query,
            db = database,
            mutex = mutex,
            readEdition = EditionDatabaseReader(
                dateFormat = dateFormat,
                issuesExtTableExists = issuesExtTableExists,
            )::readEdition,
        )

        paginators.add(paginator)

        return paginator
    }

    /**
     * Returns a paginator containing all editions in database.
     */
    fun allEditions(
        batchSize: Int = 0,
    ): Paginator {

        Assertions.assertMainThread()

        val database = database ?: return EmptyPaginator()

        val allIssuesQuery = allIssuesQuery()
        // No outer SELECT is needed here, because ORDER BY at the end of a compound SELECT sorts
        // the whole UNION result.
        val query = "$allIssuesQuery ORDER BY published_at DESC"

        val paginator = PaginatorImpl(
            pageSize = batchSize,
            query = query,
            db = database,
            mutex = mutex,
            readEdition = EditionDatabaseReader(
                dateFormat = dateFormat,
                issuesExtTableExists = issuesExtTableExists,
            )::readEdition,
        )

        paginators.add(paginator)

        return paginator
    }

    /**
     * Builds the SELECT for one attached schema, using the organization tag as the schema alias.
     */
    private fun allIssuesInOrgQuery(organizationTag: String): String {

        val columns = getColumnsForInnerQuery()
        val query = """
            SELECT $columns
            FROM '$organizationTag'.issues            
            """.trimIndent()

        if (!issuesExtTableExists) {
            return query
        }

        return query + """
            LEFT JOIN '$organizationTag'.issues_ext ON '$organizationTag'.issues.uuid = '$organizationTag'.issues_ext.uuid
            """.trimIndent()
    }

    private fun allIssuesQuery(): String {

        // UNION, unlike UNION ALL, drops rows that are identical across organizations.
        return attachedOrganizations.joinToString(separator = " UNION ", transform = ::allIssuesInOrgQuery)
    }

    private fun getColumnsForInnerQuery(): String {

        // This list and the one from getColumnsForQuery follow the same orderedCases order and the
        // same issues_ext condition, so the outer names line up with the inner columns.
        val columns = IssueColumn.orderedCases.map { column ->
            column.innerQueryName
        }.toMutableList()
        if (issuesExtTableExists) {
            columns += IssueExtColumn.orderedCases.map { column ->
                column.innerQueryName
            }
        }

        return columns.joinToString(",")
    }

    private fun getColumnsForQuery(): String {

        val columns = IssueColumn.orderedCases.map { column ->
            column.dbName
        }.toMutableList()
        if (issuesExtTableExists) {
            columns += IssueExtColumn.orderedCases.map { column ->
                column.dbName
            }
        }

        return columns.joinToString(",")
    }

    private fun productsQuery(organizationTag: String) =
        "SELECT DISTINCT product_tag, product_name, org_tag FROM '$organizationTag'.issues"

    fun close() {

        Assertions.assertMainThread()

        // Paginators are invalidated and dropped before the connection closes. Setting database to
        // null afterwards makes later queries return empty results and lets open run again.
        for (paginator in paginators) {
            paginator.invalidate()
        }
        paginators.clear()

        RichieErrorReporting.addBreadcrumb(
            message = "Closing database with org(s): ${organizations.joinToString(", ")} (${"%x".format(hashCode())})",
        )
        database?.close()
        database = null
    }

    fun edition(uuid: UUID): Edition? {

        Assertions.assertNotMainThread()

        val database = database ?: return null

        val columns = getColumnsForQuery()
        val allIssuesQuery = allIssuesQuery()
        // SQLite's = compares text case-sensitively, so a match depends on the stored uuid also
        // being lowercase.
        val uuid = uuid.toString().lowercase(Locale.ROOT)
        val query = "SELECT $columns FROM ($allIssuesQuery) WHERE uuid = '$uuid'"

        var c: Cursor? = null
        var edition: Edition? = null

        try {
            c = database.rawQuery(query, null)

            // Only the first matching row is read.
            if (c.moveToNext()) {
                try {
                    edition = EditionDatabaseReader(
                        dateFormat = dateFormat,
                        issuesExtTableExists = issuesExtTableExists,
                    ).readEdition(c)
                } catch (e: Exception) {
                    // A row that fails to parse is logged, and edition stays null.
                    e.let { Log.error("Error parsing Edition: ${it.localizedMessage}") }
                }
            }
        } catch (e: Exception) {
            e.let { Log.error("Error getting Edition: ${it.localizedMessage}") }
        }

        // Closed after both catch blocks, so the cursor is released on success and on failure.
        c?.close()

        return edition
    }

    /**
     * Returns year string to month string to count. For example, three issues in one month appear
     * as 3 under that year's two-digit month key.
     */
    fun editionCounts(productTags: List<ProductTag>?): Map<String, Map<String, Int>> {

        Assertions.assertNotMainThread()

        val database = database ?: return emptyMap()

        // A null list adds no WHERE clause. Otherwise each tag becomes a parenthesized
        // product-and-organization pair, and the pairs are joined with OR.
        val conditions = productTags?.let {
            "WHERE " + it.map { tag ->
                "(${IssueColumn.PRODUCT_TAG.dbName} = '${tag.product.replace("'", "''")}' AND ${IssueColumn.ORGANIZATION_TAG.dbName} = '${tag.organization.replace("'", "''")}')"
            }.joinToString(" OR ")
        } ?: ""

        // Both variables name published_at. strftime('%Y') and strftime('%m') then pull the year
        // and month out of the same value.
        val columnYear = IssueColumn.PUBLISHED_AT.dbName
        val columnMonth = IssueColumn.PUBLISHED_AT.dbName
        val allIssuesQuery = allIssuesQuery()

        val query = """
            SELECT 
                strftime('%Y', $columnYear) AS year,
                strftime('%m', $columnMonth) AS month,
                COUNT(*) AS count
            FROM ($allIssuesQuery)
            $conditions
            GROUP BY year, month
            ORDER BY year, month;
        """.trimIndent()

        val publicationsByYearMonth = mutableMapOf<String, MutableMap<String, Int>>()
        try {
            database.rawQuery(query, null).use { cursor ->
                while (cursor.moveToNext()) {
                    val year = cursor.getString(0)
                    val month = cursor.getString(1)
                    val count = cursor.getInt(2)
                    // getOrPut creates the inner month map the first time a year is seen.
                    publicationsByYearMonth.getOrPut(year) { mutableMapOf() }[month] = count
                }
            }
        } catch (e: Throwable) {
            Log.warn(e)
            return emptyMap()
        }
        return publicationsByYearMonth
    }

    /**
     * Find editions that match the criteria.
     *
     * @param productTags product tags to include, or all if null
     * @param datesFrom dates from, inclusive, or any if null
     * @param datesUntil dates until, exclusive, or any if null
     * @param batchSize batch size, or 0 if null
     */
    fun editions(
        productTags: List<ProductTag>?,
        datesFrom: Date?,
        datesUntil: Date?,
        batchSize: Int?,
    ): Paginator {

        Assertions.assertMainThread()

        val database = database ?: return EmptyPaginator()

        // Starts as the bare union, and is wrapped in an outer SELECT only when at least one
        // filter applies.
        var query = allIssuesQuery()

        val wheres = mutableListOf<String>()

        productTags?.let {
            val productTagsCondition =
                it.joinToString(
                    separator = " OR ",
                    transform = { tag ->
                        "(product_tag = '${tag.product.replace("'", "''")}' AND org_tag = '${tag.organization.replace("'", "''")}')"
                    },
                )
            wheres.add("($productTagsCondition)")
        }
        // datetime() normalizes both sides to UTC text, so the inclusive lower bound compares
        // published_at and the formatted Date on the same scale.
        datesFrom?.let {
            wheres.add(
                "datetime(published_at) >= datetime('${dateFormat.format(it)}')",
            )
        }
        // The upper bound uses < and is therefore exclusive.
        datesUntil?.let {
            wheres.add(
                "datetime(published_at) < datetime('${dateFormat.format(it)}')",
            )
        }
        if (wheres.isNotEmpty()) {
            val queryWhere = " WHERE " + wheres.joinToString(" AND ")
            query = "SELECT ${getColumnsForQuery()} FROM ($query) $queryWhere"
        }
        // The ordering is appended to both shapes of the query, wrapped or bare.
        query += " ORDER BY published_at DESC"

        val paginator = PaginatorImpl(
            pageSize = batchSize ?: 0,
            query = query,
            db = database,
            mutex = mutex,
            readEdition = EditionDatabaseReader(
                dateFormat = dateFormat,
                issuesExtTableExists = issuesExtTableExists,
            )::readEdition,
        )
        paginators.add(paginator)

        return paginator
    }

    fun getOrganizationDatabase(name: String): OrganizationCatalogDatabase? {
        Assertions.assertNotMainThread()
        // Looks up the map built at construction, so a result comes back even for an organization
        // whose file was not attached.
        return databases[name]
    }

    fun open() {

        Assertions.assertMainThread()

        // Calling open again while open does nothing.
        if (database != null) return

        RichieErrorReporting.addBreadcrumb(
            message = "Opening database with org(s): ${organizations.joinToString(", ")} (${"%x".format(hashCode())})",
        )
        // The main database is in memory. Each organization file is attached as a named schema,
        // and queries address it as '<tag>'.issues.
        database = SQLiteDatabase.openOrCreateDatabase(":memory:", null).also { database ->

            attachedOrganizations.clear()
            for ((organizationTag, catalogDatabase) in databases) {
                // Organizations without a file are not attached, and the queries leave them out.
                if (!catalogDatabase.file.exists()) {
                    Log.verbose { "Database doesn't exist, can't attach: ${catalogDatabase.path}" }
                    continue
                }
                try {
                    database.execSQL("ATTACH DATABASE '${catalogDatabase.path}' AS '$organizationTag';")
                    attachedOrganizations += organizationTag
                } catch (e: SQLiteDatabaseCorruptException) {
                    RichieErrorReporting.addBreadcrumb(
                        message = "Database ${catalogDatabase.path} is corrupt",
                    )
                    Log.warn { "Deleting databases" }
                    databases.values.forEach { it.file.delete() }
                    throw IllegalStateException("Database corrupt and deleted")
                } catch (e: Exception) {
                    RichieErrorReporting.addBreadcrumb(
                        message = "Attaching database ${catalogDatabase.path} failed with exception: ${e.javaClass.name} '${e.message}' (${"%x".format(hashCode())})",
                    )
                }
            }
            database.execSQL("PRAGMA foreign_keys = ON")
            // Checked only against the attached organizations.
            issuesExtTableExists = checkIssuesExtTableExists(
                database = database,
                organizations = attachedOrganizations,
            )
        }
    }

    fun products(): List<EditionsProduct> {

        Assertions.assertNotMainThread()

        val database = database ?: return emptyList()

        // Deduplicated by UNION across organizations, on the product, name and organization
        // triple.
        val query = attachedOrganizations.joinToString(separator = " UNION ", transform = ::productsQuery)

        val c = database.rawQuery(query, null)
        // Column indexes are looked up once by name and reused for every row.
        val productCol = c.getColumnIndex("product_tag")
        val nameCol = c.getColumnIndex("product_name")
        val orgCol = c.getColumnIndex("org_tag")

        val products = mutableListOf<EditionsProduct>()
        while (c.moveToNext()) {
            try {
                val product = c.getString(productCol)
                val name = c.getString(nameCol)
                val organization = c.getString(orgCol)
                // The organization tag is prefixed to the identifier when it differs from the product tag
                if (product != organization) {
                    // For example, organization "abc" with product "news" gives tag "abc/news",
                    // while equal values give just the product tag.
                    products.add(EditionsProduct(tag = "$organization/$product", displayName = Objects.requireNonNull(name)))
                } else {
                    products.add(EditionsProduct(tag = Objects.requireNonNull(product), displayName = Objects.requireNonNull(name)))
                }
            } catch (e: Exception) {
                Log.error("Error parsing product")
            }
        }
        c.close()

        return products
    }
}
