/*
 * Creates and upgrades the SQLite file that buffers analytics events, one file per app id. A fresh
 * install runs onCreate, which builds all three event tables; an older file runs onUpgrade, which
 * adds only the tables its version lacks. Every event table gets an after-insert trigger that
 * trims old rows, so each table holds at most about ten thousand rows. The nested column classes
 * give table and column names to the event store, and recreateDatabase lets that store wipe and
 * reopen the file.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.File;

class AnalyticsEventDatabaseHelper extends SQLiteOpenHelper {

    static final String BASE_DATABASE_FILENAME = "richie-events.db";

    public interface FilenameProvider {
        String getFilename();
    }

    /**
     * The app id is the filename prefix, so each app id gets its own database file.
     */
    public static FilenameProvider getDefaultFilenameProvider(final String richieAppId) {
        return () -> richieAppId + "." + BASE_DATABASE_FILENAME;
    }

    /**
     * Uses the same default filename provider as the event store, so it removes the file that
     * store opens; the result comes from Context.deleteDatabase.
     */
    public static boolean deleteDatabase(final Context context, final String richieAppId) {
        return context.deleteDatabase(getDefaultFilenameProvider(richieAppId).getFilename());
    }

    /**
     * A new schema version needs a new constant, CURRENT pointed at it, and a matching branch in
     * onUpgrade, or existing installs never get the new table.
     */
    public interface Versions {
        int LAUNCH = 1;
        int NETWORK_EVENTS = 2;
        int AD_INVENTORY = 3;
        int CURRENT = AD_INVENTORY;
    }

    public AnalyticsEventDatabaseHelper(
            final Context context,
            final FilenameProvider filenameProvider
    ) {
        super(context, filenameProvider.getFilename(), null, Versions.CURRENT);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createBaseTables(db);
        createNetworkEventsTable(db);
        createAdInventoryEventsTable(db);
    }

    /**
     * Opening a file written by a newer schema throws here, so the helper cannot open it.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new IllegalStateException("Downgrades are not supported. Use AdManager.reset() if you need to downgrade.");
    }

    @Override
    public void onUpgrade(
            final SQLiteDatabase db,
            final int oldVersion,
            final int newVersion
    ) {
        // Each check uses the old version, so skipped versions still get every missing table: from
        // version 1 both tables are created, from version 2 only the ad inventory table.
        Log.debug("upgrading event database from: " + oldVersion + " to " + newVersion);

        if (oldVersion < Versions.NETWORK_EVENTS) {
            createNetworkEventsTable(db);
        }
        if (oldVersion < Versions.AD_INVENTORY) {
            createAdInventoryEventsTable(db);
        }
    }

    /**
     * The old connection is closed before its file is deleted. getWritableDatabase then opens a
     * new empty file and runs onCreate, so all tables and triggers come back. The assertion checks
     * that a different connection object came back.
     */
    public SQLiteDatabase recreateDatabase(final SQLiteDatabase oldDatabase) {
        oldDatabase.close();
        SQLiteDatabase.deleteDatabase(new File(oldDatabase.getPath()));

        final SQLiteDatabase newDatabase = getWritableDatabase();
        Assertions.assertTrue(oldDatabase != newDatabase);
        return newDatabase;
    }

    /**
     * NAME holds a JSON array as text. TOKEN may be NULL for events stored before a user token
     * existed.
     */
    public static class Event implements BaseColumns {
        static final String TABLE_NAME = "EVENTS";
        static final String COLUMN_NAME = "NAME";
        static final String COLUMN_DATE = "DATE";
        static final String COLUMN_PARAMETERS = "PARAMETERS";
        static final String COLUMN_TOKEN = "TOKEN";
    }

    /**
     * The event store keeps at most one row here; TOKEN is the primary key.
     */
    public static class Token implements BaseColumns {
        static final String TABLE_NAME = "TOKENSTORE";
        static final String COLUMN_TOKEN = "TOKEN";
    }

    public static class NetworkEvent implements BaseColumns {
        static final String TABLE_NAME = "NETWORKEVENT";
        static final String COLUMN_NAME = "NAME";
        static final String COLUMN_DATE = "DATE";
        static final String COLUMN_PARAMETERS = "PARAMETERS";
    }

    public static class AdInventoryEvent implements BaseColumns {
        static final String TABLE_NAME = "ADINVENTORYEVENT";
        static final String COLUMN_EVENT_TYPE = "EVENTTYPE";
        static final String COLUMN_DATE = "DATE";
        static final String COLUMN_PARAMETERS = "PARAMETERS";
    }

    private static void createBaseTables(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Event.TABLE_NAME + " ("
                + Event._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Event.COLUMN_NAME + " TEXT NOT NULL,"
                + Event.COLUMN_DATE + " TIMESTAMP NOT NULL,"
                + Event.COLUMN_PARAMETERS + " TEXT,"
                + Event.COLUMN_TOKEN + " TEXT)");

        db.execSQL("CREATE TABLE " + Token.TABLE_NAME + " ("
                + Token.COLUMN_TOKEN + " TEXT PRIMARY KEY NOT NULL)");

        // Trigger that keeps the event count low.
        createEventLimitTrigger(db, "events_limit", Event.TABLE_NAME, Event._ID);
    }

    private static void createNetworkEventsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + NetworkEvent.TABLE_NAME + " ("
                + NetworkEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NetworkEvent.COLUMN_NAME + " TEXT NOT NULL,"
                + NetworkEvent.COLUMN_DATE + " TIMESTAMP NOT NULL,"
                + NetworkEvent.COLUMN_PARAMETERS + " TEXT)");

        createEventLimitTrigger(db, "network_events_limit", NetworkEvent.TABLE_NAME, NetworkEvent._ID);
    }

    private static void createAdInventoryEventsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + AdInventoryEvent.TABLE_NAME + " ("
                + AdInventoryEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + AdInventoryEvent.COLUMN_EVENT_TYPE + " TEXT NOT NULL,"
                + AdInventoryEvent.COLUMN_DATE + " TIMESTAMP NOT NULL,"
                + AdInventoryEvent.COLUMN_PARAMETERS + " TEXT NOT NULL)");

        createEventLimitTrigger(db, "ad_inventory_events_limit", AdInventoryEvent.TABLE_NAME, AdInventoryEvent._ID);
    }

    /**
     * After each insert, the trigger deletes every row whose id is at least 10000 below the
     * largest id. For example, inserting id 10500 deletes ids up to 500 and keeps 501 to 10500,
     * which is 10000 rows.
     */
    private static void createEventLimitTrigger(
            final SQLiteDatabase db,
            final String triggerName,
            final String tableName,
            final String columnName
    ) {
        StringBuilder builder = new StringBuilder();
        builder
                .append("create trigger ").append(triggerName).append(" after insert on ").append(tableName).append(" ")
                .append("begin delete from ").append(tableName).append(" where ")
                .append(columnName)
                .append(" <= (select max(").append(columnName).append(") from ")
                .append(tableName).append(") - 10000; end;");
        db.execSQL(builder.toString());
    }
}
