/*
 * Wraps one SQLite connection, opened on a file or in memory, and gives NewsCache table setup,
 * first-row cursor reads, cached compiled statements, transactions and VACUUM. Statements are
 * shared per SQL string, so a caller must bind and execute one before anyone else fetches the same
 * SQL.
 */
package fi.selbenix.maggio.library.news.cache

import android.database.Cursor
import fi.selbenix.richiesqlite3.database.CursorWindow
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteCursor
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteStatement
import java.io.File

class NewsCacheDatabase(location: Location)
{
    // // MARK: Inner types

    sealed interface Location
    {
        data class DatabaseFile(val file: File) : Location
        data object Memory : Location
    }

    // ** Properties

    private val databaseFile: File? = (location as? Location.DatabaseFile)?.file

    private val database: SQLiteDatabase = run {
        @Suppress("BlockingMethodInNonBlockingContext")
        val path = when (location) {
            is Location.DatabaseFile -> location.file.absolutePath
            is Location.Memory -> ":memory:"
        }
        SQLiteDatabase.openDatabase(
            path,
            null,
            6
        )
    }

    private val statementCache: MutableMap<String, SQLiteStatement> = mutableMapOf()

    // ** Initialization

    fun create() {
        this.database.execSQL(SqlStatements.INSTANCE.enableForeignKeys)
        NewsCacheDatabaseKt.withTransaction(this.database) {
            this.database.execSQL(SqlStatements.INSTANCE.articleTableDefinition)
            this.database.execSQL(SqlStatements.INSTANCE.articleOfflineTableDefinition)
            this.database.execSQL(SqlStatements.INSTANCE.articleOfflineArticleIdIndexDefinition)
            this.database.execSQL(SqlStatements.INSTANCE.assetTableDefinition)
            this.database.execSQL(SqlStatements.INSTANCE.articleToAssetTableDefinition)
            this.database.execSQL(SqlStatements.INSTANCE.articleToAssetUrlIndexDefinition)
            this.database.execSQL(SqlStatements.INSTANCE.articleToAssetArticleIdIndexDefinition)
        }
    }

    // ** Public methods

    fun <T> cursor(sql: String, selectionArgs: Array<String>, function: (Cursor) -> T): T {
        val cursor = database.rawQuery(sql, selectionArgs)
        if (cursor is SQLiteCursor) {
            // A 16,777,216-byte window lets rows with large blobs be read through this cursor.
            cursor.window = CursorWindow("NewsCacheWindow", 1024 * 1024 * 16)
        }
        try {
            // Only the first row is visited. The function is called whether or not that row
            // exists, and the cursor is closed even if the function throws.
            cursor.moveToNext()
            return function(cursor)
        } finally {
            cursor.close()
        }
    }

    /**
     * File.length gives 0 for a missing file, and an in-memory database gives null.
     */
    fun getFileSize(): Long? = databaseFile?.length()

    fun statement(sql: String): SQLiteStatement {
        // Each SQL text is compiled once and reused, and its bindings are cleared on every fetch
        // so none carry over from the last caller.
        val statement = statementCache.getOrPut(sql) {
            database.compileStatement(sql)
        }
        statement.clearBindings()
        return statement
    }

    fun transaction(function: (SQLiteDatabase) -> Unit) {
        NewsCacheDatabaseKt.withTransaction(database) {
            function(database)
        }
    }

    fun vacuum() {
        // This runs outside any transaction because SQLite refuses VACUUM inside one.
        this.database.execSQL("VACUUM")
    }
}
