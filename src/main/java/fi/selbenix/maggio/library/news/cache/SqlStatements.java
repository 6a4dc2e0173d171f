/*
 * Holds, as a singleton, the SQL text for an SQLite cache of articles, the sections that keep them
 * offline, and their downloaded assets. The schema has four tables and three indexes, and foreign
 * keys with ON DELETE CASCADE tie offline marks and asset links to their rows. Callers bind the
 * named :parameters. Two temporary tables carry id lists for set-difference deletes and must be
 * created, filled, used and dropped in that order. Orphan cleanup has to run in order: unmark,
 * then delete old articles, then delete unreferenced assets.
 */
package fi.selbenix.maggio.library.news.cache;

public final class SqlStatements {
    public static final int $stable = 0;
    public static final SqlStatements INSTANCE = new SqlStatements();
    private static final String enableForeignKeys = "PRAGMA foreign_keys = ON";
    private static final String articleTableDefinition = "\n    CREATE TABLE IF NOT EXISTS article (\n        publisher_id TEXT NOT NULL,\n        save_time INTEGER NOT NULL,\n        article_feed_article BLOB,\n        PRIMARY KEY (publisher_id)\n    )\n    ";
    /**
     * The composite key lets one article be kept by several sections. Deleting the article
     * cascades its marks away.
     */
    private static final String articleOfflineTableDefinition = "\n    CREATE TABLE IF NOT EXISTS article_offline (\n        publisher_id TEXT NOT NULL,\n        section_url TEXT,\n        PRIMARY KEY (publisher_id, section_url),\n        FOREIGN KEY (publisher_id) REFERENCES article (publisher_id) ON DELETE CASCADE\n    )\n    ";
    private static final String articleOfflineArticleIdIndexDefinition = "\n    CREATE INDEX IF NOT EXISTS article_offline_article_id_index\n    ON article_offline (publisher_id)\n    ";
    /**
     * The CHECK requires width and height to be both present or both absent. Only rows that have
     * both can be returned by the largest-asset lookup.
     */
    private static final String assetTableDefinition = "\n    CREATE TABLE IF NOT EXISTS asset (\n        url TEXT NOT NULL PRIMARY KEY,\n        url_without_query TEXT NOT NULL,\n        content_type TEXT NOT NULL,\n        width INTEGER,\n        height INTEGER,\n        data BLOB NOT NULL,\n        CHECK ((width IS NULL AND height IS NULL) OR (width IS NOT NULL AND height IS NOT NULL))\n    )\n    ";
    /**
     * Deleting either the article or the asset cascades to remove the link row.
     */
    private static final String articleToAssetTableDefinition = "\n    CREATE TABLE IF NOT EXISTS article_to_asset (\n        publisher_id TEXT NOT NULL,\n        url TEXT NOT NULL,\n        FOREIGN KEY (publisher_id) REFERENCES article (publisher_id) ON DELETE CASCADE,\n        FOREIGN KEY (url) REFERENCES asset (url) ON DELETE CASCADE\n    )\n    ";
    private static final String articleToAssetArticleIdIndexDefinition = "\n    CREATE INDEX IF NOT EXISTS article_to_asset_article_id_index\n    ON article_to_asset (publisher_id)\n    ";
    private static final String articleToAssetUrlIndexDefinition = "\n    CREATE INDEX IF NOT EXISTS article_to_asset_url_index\n    ON article_to_asset (url);\n    ";
    /**
     * There is no IF NOT EXISTS here, so the table must be dropped before it is created again on
     * the same connection.
     */
    private static final String sectionFeedUrlTableDefinition = "\n    CREATE TEMPORARY TABLE feed_url (\n        url TEXT NOT NULL UNIQUE\n    )\n    ";
    /**
     * Removes offline marks whose section URL is not in feed_url. If feed_url is empty, every mark
     * is removed.
     */
    private static final String sectionFeedUrlFilterSql = "\n    DELETE FROM article_offline\n    WHERE section_url NOT IN (\n        SELECT url\n        FROM feed_url\n    )\n    ";
    private static final String sectionFeedUrlsTableDrop = "\n    DROP TABLE feed_url\n    ";
    /**
     * On a publisher_id conflict, the blob and save_time are replaced only when the blob differs.
     * An identical re-save leaves save_time as it was, so refreshing an unchanged article needs
     * the separate save-time update.
     */
    private static final String articleSaveSql = "\n    INSERT INTO article (publisher_id, save_time, article_feed_article)\n    VALUES (:publisherId, :saveTime, :article)\n    ON CONFLICT DO UPDATE SET\n        save_time = excluded.save_time,\n        article_feed_article = excluded.article_feed_article\n    WHERE article_feed_article != excluded.article_feed_article\n    ";
    /**
     * Marking the same article for the same section twice is absorbed by the conflict clause.
     */
    private static final String articleOfflineInsertSql = "\n    INSERT INTO article_offline (publisher_id, section_url)\n    VALUES (:publisherId, :sectionUrl)\n    ON CONFLICT DO NOTHING\n    ";
    private static final String articleReadSql = "\n    SELECT article_feed_article\n    FROM article\n    WHERE publisher_id = :publisherId\n    ";
    /**
     * Like feed_url, this table is created without IF NOT EXISTS and must be dropped before it is
     * reused.
     */
    private static final String sectionFeedIdsTableDefinition = "\n    CREATE TEMPORARY TABLE feed_article_id (\n        publisher_id TEXT NOT NULL\n    )\n    ";
    private static final String sectionFeedIdsInsertSql = "\n    INSERT INTO feed_article_id (publisher_id)\n    VALUES (:publisherId)\n    ";
    /**
     * Affects only one section. If its marks are {a,b,c} and feed_article_id holds {a,c}, mark b
     * is removed. Marks held by other sections are untouched.
     */
    private static final String articleUnmarkOfflineSql = "\n    DELETE FROM article_offline\n    WHERE section_url = :sectionUrl\n    AND (publisher_id) NOT IN (\n        SELECT publisher_id\n        FROM feed_article_id\n    )\n    ";
    private static final String sectionFeedIdsTableDropSql = "\n    DROP TABLE feed_article_id\n    ";
    /**
     * Deletes unmarked articles older than 300 in save_time's units. With :now 1000, an unmarked
     * row saved at 650 goes (350 > 300) and one saved at 800 stays (200). The cascades then drop
     * their asset links.
     */
    private static final String articleDeleteOrphanedSql = "\n    DELETE FROM article\n    WHERE (publisher_id) NOT IN (\n        SELECT publisher_id\n        FROM article_offline\n      )\n      AND :now - save_time > 300\n    ";
    /**
     * Must run after the article delete, so that assets whose links were just cascaded away count
     * as unreferenced.
     */
    private static final String deleteOrphanedAssetsSql = "\n    DELETE FROM asset\n    WHERE url NOT IN (\n        SELECT url\n        FROM article_to_asset\n    )\n    ";
    /**
     * Restarts an article's age without rewriting its blob, keeping it out of the orphan delete
     * for another 300 units.
     */
    private static final String articleUpdateSaveTimeSql = "\n    UPDATE article\n    SET save_time = :saveTime\n    WHERE publisher_id = :publisherId\n    ";
    /**
     * The upsert is keyed by the full url. url_without_query is left out of the update, so an
     * existing row keeps its first value.
     */
    private static final String assetInsertSql = "\n    INSERT INTO asset (url, url_without_query, content_type, width, height, data)\n    VALUES (:url, :urlWithoutQuery, :contentType, :width, :height, :data)\n    ON CONFLICT DO\n    UPDATE SET\n        content_type = excluded.content_type,\n        width = excluded.width,\n        height = excluded.height,\n        data = excluded.data\n    ";
    private static final String assetMappingInsertSql = "\n    INSERT INTO article_to_asset (publisher_id, url)\n    VALUES (:publisherId, :url)\n    ON CONFLICT DO NOTHING\n    ";
    private static final String assetReadSql = "\n    SELECT data, content_type, width, height\n    FROM asset\n    WHERE url = :url\n    ";
    /**
     * Chooses among the query-string variants of one asset by pixel area. For example, 800x600
     * (480000) wins over 1024x400 (409600).
     */
    private static final String assetReadLargestSql = "\n    SELECT data, content_type, width, height\n    FROM asset\n    WHERE url_without_query = :urlWithoutQuery\n    AND width IS NOT NULL\n    AND height IS NOT NULL\n    ORDER BY width * height DESC\n    LIMIT 1\n    ";
    /**
     * Inserting the same URL twice fails on the UNIQUE constraint.
     */
    private static final String sectionFeedUrlsInsertSql = "\n    INSERT INTO feed_url (url)\n    VALUES (:url)\n    ";

    private SqlStatements() {
    }

    public final String getArticleDeleteOrphanedSql() {
        return articleDeleteOrphanedSql;
    }

    public final String getArticleOfflineArticleIdIndexDefinition() {
        return articleOfflineArticleIdIndexDefinition;
    }

    public final String getArticleOfflineInsertSql() {
        return articleOfflineInsertSql;
    }

    public final String getArticleOfflineTableDefinition() {
        return articleOfflineTableDefinition;
    }

    public final String getArticleReadSql() {
        return articleReadSql;
    }

    public final String getArticleSaveSql() {
        return articleSaveSql;
    }

    public final String getArticleTableDefinition() {
        return articleTableDefinition;
    }

    public final String getArticleToAssetArticleIdIndexDefinition() {
        return articleToAssetArticleIdIndexDefinition;
    }

    public final String getArticleToAssetTableDefinition() {
        return articleToAssetTableDefinition;
    }

    public final String getArticleToAssetUrlIndexDefinition() {
        return articleToAssetUrlIndexDefinition;
    }

    public final String getArticleUnmarkOfflineSql() {
        return articleUnmarkOfflineSql;
    }

    public final String getArticleUpdateSaveTimeSql() {
        return articleUpdateSaveTimeSql;
    }

    public final String getAssetInsertSql() {
        return assetInsertSql;
    }

    public final String getAssetMappingInsertSql() {
        return assetMappingInsertSql;
    }

    public final String getAssetReadLargestSql() {
        return assetReadLargestSql;
    }

    public final String getAssetReadSql() {
        return assetReadSql;
    }

    public final String getAssetTableDefinition() {
        return assetTableDefinition;
    }

    public final String getDeleteOrphanedAssetsSql() {
        return deleteOrphanedAssetsSql;
    }

    public final String getEnableForeignKeys() {
        return enableForeignKeys;
    }

    public final String getSectionFeedIdsInsertSql() {
        return sectionFeedIdsInsertSql;
    }

    public final String getSectionFeedIdsTableDefinition() {
        return sectionFeedIdsTableDefinition;
    }

    public final String getSectionFeedIdsTableDropSql() {
        return sectionFeedIdsTableDropSql;
    }

    public final String getSectionFeedUrlFilterSql() {
        return sectionFeedUrlFilterSql;
    }

    public final String getSectionFeedUrlTableDefinition() {
        return sectionFeedUrlTableDefinition;
    }

    public final String getSectionFeedUrlsInsertSql() {
        return sectionFeedUrlsInsertSql;
    }

    public final String getSectionFeedUrlsTableDrop() {
        return sectionFeedUrlsTableDrop;
    }
}
