/*
 * Stores news articles, their assets and their offline marks in SQLite through NewsCacheDatabase,
 * and prunes that store. Each suspend method runs its statements under
 * withOuterScopeContext(context). The default context is a dispatcher over one thread, which keeps
 * uses of the database's shared compiled statements from overlapping. create must run first so the
 * tables exist. vacuumNewsCache asks the provided cache to vacuum at most once per 24 hours.
 */
package fi.selbenix.maggio.library.news.cache

import android.annotation.SuppressLint
import android.content.SharedPreferences
import androidx.core.content.edit
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.SharedPreferencesKt
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.extensions.toStringWithoutQuery
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import java.net.URL
import java.util.Date
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher

fun vacuumNewsCache(
    preferences: SharedPreferences,
    scope: CoroutineScope
) {
    // Vacuum at most once in 24 hours.
    val lastVacuumDate = SharedPreferencesKt.getDate(preferences, "lastvacuumcachedate")
    // With no stored date the last vacuum counts as time 0, so the difference is the whole current
    // epoch time in milliseconds and a vacuum runs.
    val durationSinceLastVacuum = Date().time - (lastVacuumDate?.time ?: 0L)

    // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an Int.
    val minimumDurationSinceLastVacuum = 1000 * 60 * 60 * 24

    if (durationSinceLastVacuum > minimumDurationSinceLastVacuum) {
        Log.debug { "Vacuuming news cache" }
        // The date is stored before the launch, so a vacuum that fails or is still running is not
        // started again for another day.
        preferences.edit {
            SharedPreferencesKt.putDate(this, "lastvacuumcachedate", Date())
        }

        // A failure to get the cache is logged and ends the attempt; a cache whose value is null
        // is skipped.
        launchWithOuterScope(scope) {
            runCatching {
                Provider.newsCache.single.valueOrThrow()
            }.onFailure { error ->
                Log.warn(error)
            }.onSuccess { cache ->
                cache.value?.vacuum()
            }
        }
    } else {
        Log.debug { "Last vacuum date is less than 24 hours ago: $lastVacuumDate" }
    }
}

@SuppressLint("Range")
public class NewsCache(
    internal val database: NewsCacheDatabase =
        NewsCacheDatabase(NewsCacheDatabase.Location.Memory),
    private val context: CoroutineContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher(),
    private val clock: () -> Date = { Date() },
) {
    public data class CachedAsset(val data: ByteArray, val contentType: String, val size: IntSize?) {
        /**
         * Generated data-class equality compares arrays by reference, so data is compared by
         * contents here, and hashCode matches it with contentHashCode.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as CachedAsset

            if (!data.contentEquals(other.data)) return false
            if (contentType != other.contentType) return false
            if (size != other.size) return false

            return true
        }

        override fun hashCode(): Int {
            var result = data.contentHashCode()
            result = 31 * result + contentType.hashCode()
            result = 31 * result + (size?.hashCode() ?: 0)
            return result
        }
    }

    public data class CachedArticle(val id: NewsArticleIdentification, val data: ByteArray) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as CachedArticle

            if (id != other.id) return false
            if (!data.contentEquals(other.data)) return false

            return true
        }

        /**
         * Hashing only id stays consistent with equals, since equal articles have equal ids;
         * articles with the same id but different data share a hash.
         */
        override fun hashCode(): Int = id.hashCode()
    }

    public fun create() {
        database.create()
    }

    public suspend fun saveAsset(
        articleId: NewsArticleIdentification,
        assetUrl: URL,
        contentType: String,
        imageSize: IntSize?,
        data: ByteArray,
    ): Unit = withOuterScopeContext(context) {
        // Both inserts run in one transaction, so if either statement fails, neither the asset row
        // nor its article link is kept.
        database.transaction {
            val assetUrlString = assetUrl.toString()
            // The query-stripped URL is stored next to the full one so
            // largestAssetIgnoringQueryParameters can match it; img.jpg?w=200 and img.jpg?w=800 on
            // the same host share one stripped form.
            val strippedUrl = assetUrl.toStringWithoutQuery()
            val insertAsset = database.statement(SqlStatements.INSTANCE.assetInsertSql)
            insertAsset.bindString(1, assetUrlString)
            insertAsset.bindString(2, strippedUrl)
            insertAsset.bindString(3, contentType)
            if (imageSize != null) {
                insertAsset.bindLong(4, imageSize.width.toLong())
                insertAsset.bindLong(5, imageSize.height.toLong())
            } else {
                insertAsset.bindNull(4)
                insertAsset.bindNull(5)
            }
            insertAsset.bindBlob(6, data)
            insertAsset.execute()

            val mapAssetToArticle = database.statement(SqlStatements.INSTANCE.assetMappingInsertSql)
            mapAssetToArticle.bindString(1, articleId.publisherId)
            mapAssetToArticle.bindString(2, assetUrlString)
            mapAssetToArticle.execute()
        }
    }

    public suspend fun largestAssetIgnoringQueryParameters(url: URL): CachedAsset? =
        withOuterScopeContext(context) {
            // Matches on the query-stripped URL, so a copy saved under any query string of the
            // same address can be returned, taken from the first row assetReadLargestSql yields.
            // Unlike asset, exceptions here reach the caller.
            database.cursor(SqlStatements.INSTANCE.assetReadLargestSql, arrayOf(url.toStringWithoutQuery())) { cursor ->
                CachedAsset(
                    data = cursor.getBlob(cursor.getColumnIndex("data")),
                    contentType = cursor.getString(cursor.getColumnIndex("content_type")),
                    size = try {
                        IntSize(
                            cursor.getInt(cursor.getColumnIndex("width")),
                            cursor.getInt(cursor.getColumnIndex("height")),
                        )
                    } catch (e: Throwable) {
                        null
                    },
                )
            }
        }

    public suspend fun asset(url: URL): CachedAsset? = withOuterScopeContext(context) {
        // Any exception from the query or from reading the row becomes null.
        try {
            database.cursor(SqlStatements.INSTANCE.assetReadSql, arrayOf(url.toString())) { cursor ->
                CachedAsset(
                    data = cursor.getBlob(cursor.getColumnIndex("data")),
                    contentType = cursor.getString(cursor.getColumnIndex("content_type")),
                    size = try {
                        IntSize(
                            cursor.getInt(cursor.getColumnIndex("width")),
                            cursor.getInt(cursor.getColumnIndex("height")),
                        )
                    } catch (e: Throwable) {
                        null
                    },
                )
            }
        } catch (e: Throwable) {
            null
        }
    }

    public suspend fun readArticle(id: NewsArticleIdentification): CachedArticle? =
        withOuterScopeContext(context) {
            // The blob is read from the first row; if reading it throws, no CachedArticle is made
            // and null is returned.
            database.cursor(SqlStatements.INSTANCE.articleReadSql, arrayOf(id.publisherId)) { cursor ->
                val data = try {
                    cursor.getBlob(cursor.getColumnIndex("article_feed_article"))
                } catch (e: Throwable) {
                    null
                }
                data?.let { CachedArticle(id = id, data = it) }
            }
        }

    // Epoch seconds from the injected clock: a clock time of 1,700,000,000,999 ms gives
    // 1,700,000,000.
    private fun nowSeconds(): Long =
        clock().time / 1000

    // Runs on whatever context the caller is in; both offline-marking methods use it.
    private fun addOfflineRow(article: NewsArticleIdentification, section: URL) {
        val statement = database.statement(SqlStatements.INSTANCE.articleOfflineInsertSql)
        statement.bindString(1, article.publisherId)
        statement.bindString(2, section.toString())
        statement.execute()
    }

    public suspend fun markArticleForOffline(id: NewsArticleIdentification, sectionUrl: URL) {
        // The two statements are not wrapped in a transaction. The offline row is added first,
        // then the article's save time is set to nowSeconds.
        withOuterScopeContext(context) {
            addOfflineRow(id, sectionUrl)

            val statement = database.statement(SqlStatements.INSTANCE.articleUpdateSaveTimeSql)
            statement.bindLong(1, nowSeconds())
            statement.bindString(2, id.publisherId)
            statement.execute()
        }
    }

    public suspend fun keepArticleForOffline(
        id: NewsArticleIdentification,
        sectionUrl: URL,
        article: ByteArray,
    ) {
        // Writes the article blob with the current seconds before adding the offline row; unlike
        // markArticleForOffline, this stores the article data itself.
        withOuterScopeContext(context) {
            val statement = database.statement(SqlStatements.INSTANCE.articleSaveSql)
            statement.bindString(1, id.publisherId)
            statement.bindLong(2, nowSeconds())
            statement.bindBlob(3, article)
            statement.execute()

            addOfflineRow(id, sectionUrl)
        }
    }

    public suspend fun unmarkOffline(sectionUrl: URL, articlesNotIn: Collection<NewsArticleIdentification>) {
        withOuterScopeContext(context) {
            // The given ids are staged in a helper table that the unmark statement, bound to the
            // section URL, can read, and the table is dropped before the transaction ends; an
            // empty collection leaves the helper table empty.
            database.transaction { db ->
                db.execSQL(SqlStatements.INSTANCE.sectionFeedIdsTableDefinition)
                val insert = database.statement(SqlStatements.INSTANCE.sectionFeedIdsInsertSql)
                for (article in articlesNotIn) {
                    // The statement is fetched once for the whole loop, so bindings are cleared on
                    // each pass.
                    insert.clearBindings()
                    insert.bindString(1, article.publisherId)
                    insert.execute()
                }

                val statement = database.statement(SqlStatements.INSTANCE.articleUnmarkOfflineSql)
                statement.bindString(1, sectionUrl.toString())
                statement.execute()

                db.execSQL(SqlStatements.INSTANCE.sectionFeedIdsTableDropSql)
            }
        }
    }

    public suspend fun deleteOrphanedArticles() {
        withOuterScopeContext(context) {
            database.transaction { db ->
                val statement = database.statement(SqlStatements.INSTANCE.articleDeleteOrphanedSql)
                statement.bindLong(1, nowSeconds())
                statement.execute()
                db.execSQL(SqlStatements.INSTANCE.deleteOrphanedAssetsSql)
            }
        }
    }

    public suspend fun deleteUnknownSectionReferences(newsFeedUrls: Collection<URL>) {
        withOuterScopeContext(context) {
            database.transaction { db ->
                db.execSQL(SqlStatements.INSTANCE.sectionFeedUrlTableDefinition)

                val statement = database.statement(SqlStatements.INSTANCE.sectionFeedUrlsInsertSql)
                for (url in newsFeedUrls) {
                    statement.clearBindings()
                    statement.bindString(1, url.toString())
                    statement.execute()
                }

                db.execSQL(SqlStatements.INSTANCE.sectionFeedUrlFilterSql)
                db.execSQL(SqlStatements.INSTANCE.sectionFeedUrlsTableDrop)
            }
        }
    }

    public suspend fun deleteAll() {
        withOuterScopeContext(context) {
            database.transaction { db ->
                db.execSQL("DELETE FROM article_to_asset")
                db.execSQL("DELETE FROM article_offline")
                db.execSQL("DELETE FROM asset")
                db.execSQL("DELETE FROM article")
            }
        }
    }

    // This call does not go through context, and it returns null for an in-memory database.
    public fun getFileSize(): Long? =
        database.getFileSize()

    public suspend fun containsArticle(id: NewsArticleIdentification): Boolean =
        withOuterScopeContext(context) { readArticle(id) } != null

    public suspend fun vacuum(): Unit =
        withOuterScopeContext(context) {
            database.vacuum()
        }
}
