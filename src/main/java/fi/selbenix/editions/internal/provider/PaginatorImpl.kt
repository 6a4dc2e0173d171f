/*
 * Serves a SQL query's results as pages of Edition objects. Each next() call runs under the shared
 * mutex on the main scope, runs the query the first time, then reads the next rows on the fs
 * context. The cursor and flags are kept between calls, so each page picks up where the last one
 * ended; after invalidate(), later calls fail.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.Edition
import fi.selbenix.editions.InvalidPaginatorException
import fi.selbenix.editions.Page
import fi.selbenix.editions.Paginator
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase

import kotlinx.coroutines.invoke
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class PaginatorImpl(
    val pageSize: Int = 0,
    val query: String,
    val db: SQLiteDatabase,
    val mutex: Mutex,
    val readEdition: (Cursor) -> Edition?
) : Paginator {
    private var isValid = true
    private var cursor: Cursor? = null
    /**
     * Set when rawQuery throws. After that, the query is never run again and every page comes back
     * empty with hasMore false instead of as an error.
     */
    private var queryFailure = false

    private suspend fun executeQueryIfNeeded() {
        CoroutineContexts.fs {
            try {
                cursor = db.rawQuery(query, null)
            } catch (e: Exception) {
                queryFailure = true
            }
        }
    }

    /**
     * With pageSize 2 and 3 rows, the first page has 2 editions and hasMore true. The second page
     * has 1 edition, and the cursor passes the end, so it is closed. If there are exactly 2 rows,
     * the second page comes back empty.
     */
    private suspend fun nextEditions(): Result<Page> {
        return CoroutineContexts.fs {
            if (queryFailure)
                return@fs Result.success(Page(false, emptyList()))

            val localCursor = cursor
            if (localCursor == null)
                return@fs Result.failure<Page>(InvalidPaginatorException())

            try {
                val editions: MutableList<Edition> = mutableListOf()
                var count = 0
                // A page size of 0 reads all remaining rows
                while ((count < pageSize || pageSize == 0) && localCursor.moveToNext()) {
                    try {
                        val edition: Edition? = readEdition(localCursor)
                        // A row that reads as null, or that throws, is skipped and does not count
                        // toward the page size.
                        if (edition == null)
                            continue

                        editions.add(edition)
                        count++
                    } catch (e: Exception) {
                        Log.error("Error parsing Edition: ${e.localizedMessage}")
                    }
                }

                val hasMore = !localCursor.isAfterLast
                if (!hasMore)
                    localCursor.close()

                Result.success(Page(hasMore, editions))
            } catch (e: Exception) {
                // Failures while moving through the cursor, including on a closed cursor, are
                // reported as an invalid paginator.
                Result.failure(InvalidPaginatorException())
            }
        }
    }

    fun invalidate() {
        isValid = false
        cursor?.close()
    }

    override fun next(callback: (Result<Page>) -> Unit) {
        Scopes.main.launch {
            mutex.withLock {
                if (!isValid)
                    return@launch callback(Result.failure(InvalidPaginatorException()))

                // Runs the query only once; later calls reuse the open cursor.
                if (cursor == null && !queryFailure)
                    executeQueryIfNeeded()

                callback(nextEditions())
            }
        }
    }
}
