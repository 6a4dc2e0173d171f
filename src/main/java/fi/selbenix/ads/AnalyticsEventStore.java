/*
 * Buffers analytics events in SQLite, tags each with the user token, and returns them in batches
 * as JSON for upload, then deletes them by row id once the caller confirms. Public entry points
 * assert they run on the main thread and move database work to the background executor. Results
 * and listener callbacks go back through the main executor. The cached token and the database
 * reference are shared state: clearEventStore replaces the database, and saveUserToken sets the
 * token once. Synchronization on the store instance keeps inserts and token writes from
 * overlapping a database swap. Token downloads finish through onReceivedToken or
 * onFailedTokenDownload, which wake any listeners queued by getUserToken.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsEventStore implements
        EventStore,
        IAnalyticsUserTokenDownloader.TokenListener {

    public interface CompletionListener {
        void onComplete();
    }

    /**
     * Largest number of rows read into one getEvents batch.
     */
    private static final int EVENT_LIMIT = 500;
    // Key of the event's row id in the uploaded event JSON.
    private static final String EVENT_NUMBER_KEY = "eventNumber";
    /**
     * Marks a batch with no events. Ids from AUTOINCREMENT start at 1, so deleteEvents with this
     * value removes no rows.
     */
    static final int NO_EVENTS = -1;

    private final AnalyticsEventDatabaseHelper mDatabaseHelper;
    /**
     * Not final because clearEventStore swaps in a new connection.
     */
    private SQLiteDatabase mDatabase;
    private final Executor mMainExecutor;
    private final Executor mBackgroundExecutor;
    private final IAnalyticsUserTokenDownloader mUserTokenDownloader;
    /**
     * Listeners waiting for a token download; they are only touched on the main executor and are
     * cleared after each notification, so each is called once.
     */
    private final Set<IAnalyticsUserTokenDownloader.TokenListener> mTokenListeners = new HashSet<>();

    private final String mRichieAppIdentifier;

    /**
     * Null until a token is loaded or saved; saveUserToken writes only while this is null.
     */
    private String mUserToken;
    private final String mClientVersionName;
    private final String mClientVersionNumber;
    private final String mClientIdentifier;

    public interface EventsResultListener {
        void onResult(EventsResult eventsResult);
    }

    @Nullable
    private String getUserToken() {
        Assertions.assertNotMainThread();
        return mUserToken;
    }

    /**
     * events is null when no token exists or JSON building failed. highestEventNumber is the
     * largest row id in the batch, to pass to deleteEvents after a successful upload.
     */
    public static class EventsResult {
        final JSONObject events;
        final long highestEventNumber;

        public EventsResult(final JSONObject eventsJson, final long highestEvent) {
            events = eventsJson;
            highestEventNumber = highestEvent;
        }
    }

    /**
     * Must run off the main thread because it opens the database and reads the stored token
     * synchronously. A failed package lookup is turned into an Error.
     */
    public AnalyticsEventStore(
            final @NonNull Context context,
            final @NonNull Executor mainExecutor,
            final @NonNull Executor backgroundExecutor,
            final @NonNull String richieAppIdentifier,
            final @NonNull IAnalyticsUserTokenDownloader userTokenDownloader
    ) {
        Assertions.assertNotMainThread();

        mDatabaseHelper = new AnalyticsEventDatabaseHelper(
                context,
                AnalyticsEventDatabaseHelper.getDefaultFilenameProvider(richieAppIdentifier)
        );
        mDatabase = mDatabaseHelper.getWritableDatabase();

        mMainExecutor = mainExecutor;
        mBackgroundExecutor = backgroundExecutor;

        mRichieAppIdentifier = richieAppIdentifier;

        mUserTokenDownloader = userTokenDownloader;
        // Registering before fetchUserToken below means the download result reaches
        // onReceivedToken.
        mUserTokenDownloader.setTokenListener(this);

        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mClientIdentifier = pInfo.packageName;
            mClientVersionName = pInfo.versionName;
            mClientVersionNumber = String.valueOf(pInfo.versionCode);
        } catch (Exception e) {
            Log.error("Could not get package information!");
            throw new Error(e);
        }

        mUserToken = getUserTokenFromDatabase();
        // Only a missing stored token triggers a download; the fetch is posted to the main
        // executor.
        if (mUserToken == null) {
            fetchUserToken();
        }
    }

    public void clearEventStore() {
        clearEventStore(null);
    }

    /**
     * Clears the local event store, removing all events from the database and the cached user token.
     * If user token was stored when the method is called, it's erased. The caller can listen to
     * completion, if needed.
     */
    public void clearEventStore(final @Nullable CompletionListener completionListener) {
        Assertions.assertMainThread();

        mBackgroundExecutor.execute(() -> {
            // This monitor is shared with the synchronized addEvent and saveUserToken, so they do
            // not run while the connection is being replaced. Clearing the cached token lets a
            // later saveUserToken store a new one.
            synchronized (this) {
                setUserToken(null);
                mDatabase = mDatabaseHelper.recreateDatabase(mDatabase);
            }

            if (completionListener != null) {
                // The listener runs only after the new database is open.
                mMainExecutor.execute(completionListener::onComplete);
            }
        });
    }

    private void fetchUserToken() {
        mMainExecutor.execute(mUserTokenDownloader::fetchUserToken);
    }

    private void postEventsResult(
            final @NonNull EventsResult eventsResult,
            final @NonNull EventsResultListener listener
    ) {
        Runnable resultRunnable = () -> listener.onResult(eventsResult);
        mMainExecutor.execute(resultRunnable);
    }

    /**
     * Reads up to EVENT_LIMIT events on the background executor and posts one EventsResult to the
     * listener on the main executor, in every case.
     */
    public void getEvents(final @NonNull EventsResultListener listener) {
        Assertions.assertMainThread();

        mBackgroundExecutor.execute(() -> {
            String userToken = getUserToken();
            // Without a token nothing is read; the listener gets null events and NO_EVENTS, and an
            // error report is sent.
            if (userToken == null) {
                postEventsResult(new EventsResult(null, NO_EVENTS), listener);
                RichieErrorReporting.INSTANCE.sendErrorReport("No token available when attempting to collect events.");
                return;
            }

            JSONArray eventsArray;
            try {
                // If reading fails, the batch is empty, so the result carries an empty events
                // array and NO_EVENTS.
                eventsArray = createEvents();
            } catch (Exception e) {
                Log.error(e);
                RichieErrorReporting.INSTANCE.sendErrorReport(e);
                eventsArray = new JSONArray();
            }

            JSONObject eventsJSON = null;
            long highestEvent = NO_EVENTS;
            try {
                long latestEventNumber = NO_EVENTS;
                // Rows are read in ascending id order, so the last element holds the highest id.
                // For a batch of ids 7 to 506, highestEvent is 506.
                if (eventsArray.length() > 0) {
                    JSONObject latestEvent = eventsArray.getJSONObject(eventsArray.length() - 1);
                    latestEventNumber = latestEvent.getLong(EVENT_NUMBER_KEY);
                }
                JSONObject eventsObject = new JSONObject();
                eventsObject.put("events", eventsArray);
                eventsJSON = eventsObject;
                highestEvent = latestEventNumber;
            } catch (JSONException e) {
                Log.error(e);
                RichieErrorReporting.INSTANCE.sendErrorReport(e);
            }

            postEventsResult(new EventsResult(eventsJSON, highestEvent), listener);
        });
    }

    /**
     * The cached token is read on the background executor and delivered on the main executor. If
     * there is none, the listener is queued and a download starts; notifyTokenListeners later
     * calls it. The set ignores a listener that is already queued.
     */
    public void getUserToken(final @NonNull IAnalyticsUserTokenDownloader.TokenListener listener) {
        Assertions.assertMainThread();

        mBackgroundExecutor.execute(() -> {
            String userToken = getUserToken();
            Runnable dispatcher = () -> {
                if (userToken != null) {
                    listener.onReceivedToken(userToken);
                } else {
                    mTokenListeners.add(listener);
                    mUserTokenDownloader.fetchUserToken();
                }
            };
            mMainExecutor.execute(dispatcher);
        });
    }

    /**
     * Deletes every event row with id up to the given number, including rows skipped while
     * building the batch. Rows added after the batch have larger ids and stay.
     */
    public void deleteEvents(final long highestEventNumber) {
        Assertions.assertMainThread();

        mBackgroundExecutor.execute(() -> {
            long deletedEventAmount = mDatabase.delete(
                    AnalyticsEventDatabaseHelper.Event.TABLE_NAME,
                    AnalyticsEventDatabaseHelper.Event._ID + "<= ?",
                    new String[]{highestEventNumber + ""}
            );

            Log.debug("Deleted row count: " + deletedEventAmount);

            // Vacuum, rebuild the DB.
            mDatabase.execSQL("VACUUM");

            Log.debug("Database cleanup done.");
        });
    }

    @Override
    public synchronized void addEvent(final @NonNull Event event) {
        Assertions.assertNotMainThread();

        Log.debug("Event: " + event);

        ContentValues values = new ContentValues();
        values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_NAME, event.nameJSON);
        values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_PARAMETERS, event.parametersJSON);
        values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_DATE, event.timestamp);

        // Store the current user token with the event.
        values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN, getUserToken());

        long insertRowId = mDatabase.insert(
                AnalyticsEventDatabaseHelper.Event.TABLE_NAME,
                null,
                values);

        // insert returns -1 on failure; the event is then dropped and only reported.
        if (insertRowId == -1) {
            HashMap<String, Object> extra = new HashMap<>();
            extra.put("Event", event.toString());
            RichieErrorReporting.INSTANCE.sendErrorReport("Could not add event", "Extra info", extra);
        }
    }

    public void addEventInBackground(Event event) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> addEvent(event));
    }

    private JSONArray createEvents() {
        // Ordered by id ascending, limited to EVENT_LIMIT, so each batch holds the oldest stored
        // events.
        Cursor cursor = mDatabase.query(
                AnalyticsEventDatabaseHelper.Event.TABLE_NAME,
                null,   // All columns.
                null,   // All rows.
                null,
                null,
                null,
                AnalyticsEventDatabaseHelper.Event._ID,
                String.valueOf(EVENT_LIMIT));

        JSONArray eventsArray = new JSONArray();
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    JSONObject event = getEventFromDatabase(cursor);
                    // Rows whose JSON could not be built are left out of the batch.
                    if (event != null) {
                        eventsArray.put(event);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            cursor.close();
        }

        return eventsArray;
    }

    /**
     * Builds one upload object from the current row. Client and SDK fields come from the store,
     * and name and parameters are parsed back from their stored JSON text. Any JSON error is
     * reported and returns null.
     */
    private JSONObject getEventFromDatabase(final Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event._ID));
        String eventNameJSON = cursor.getString(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_NAME));
        long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_DATE));
        String parametersJSON = cursor.getString(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_PARAMETERS));
        String token = cursor.getString(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN));

        Assertions.assertTrue(eventNameJSON != null);
        Assertions.assertTrue(token != null);

        JSONObject dbEvent = new JSONObject();
        try {
            dbEvent.put("clientVersionName", mClientVersionName);
            dbEvent.put("clientVersionNumber", mClientVersionNumber);
            dbEvent.put("clientIdentifier", mClientIdentifier);
            dbEvent.put("clientTimeZoneOffset", getTimeZoneOffset());
            // The upload timestamp is taken when the batch is built, not when the event was
            // stored.
            dbEvent.put("clientUploadTimestamp", Helpers.getDateAsSeconds());
            dbEvent.put("richieAppIdentifier", mRichieAppIdentifier);
            dbEvent.put("richieUserToken", token);
            // The row id, read back in getEvents to find the batch's highest event.
            dbEvent.put(EVENT_NUMBER_KEY, id);
            dbEvent.put("richieSDKVersion", "202602025");
            dbEvent.put("richieSDKPlatform", "android");
            dbEvent.put("timestamp", timestamp);
            dbEvent.put("name", new JSONArray(eventNameJSON));
            if (parametersJSON != null) {
                dbEvent.put("parameters", new JSONObject(parametersJSON));
            }
        } catch (JSONException e) {
            Log.error(e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
            return null;
        }

        return dbEvent;
    }

    private static int getTimeZoneOffset() {
        // Offset from UTC in seconds at the current instant, including daylight saving. For UTC+2,
        // 7200000 ms becomes 7200.
        return TimeZone.getDefault().getOffset((new Date()).getTime()) / 1000;
    }

    /**
     * Reads at most one token row; the result is null when the table is empty.
     */
    private String getUserTokenFromDatabase() {
        Cursor cursor = mDatabase.query(
                AnalyticsEventDatabaseHelper.Token.TABLE_NAME,
                null,   // All columns.
                null,   // All rows.
                null,
                null,
                null,
                null,
                "1");

        String userToken = null;
        if (cursor.moveToFirst()) {
            userToken = cursor.getString(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Token.COLUMN_TOKEN));
        }

        cursor.close();
        return userToken;
    }

    @Override
    public void onReceivedToken(final @NonNull String token) {
        // The token is saved on the background executor, and queued listeners are notified on the
        // main executor after the save.
        mBackgroundExecutor.execute(() -> {
            saveUserToken(token);
            mMainExecutor.execute(() -> notifyTokenListeners(token));
        });
    }

    @Override
    public void onFailedTokenDownload() {
        // A null token makes notifyTokenListeners call onFailedTokenDownload on each queued
        // listener.
        mMainExecutor.execute(() -> notifyTokenListeners(null));
    }

    private void notifyTokenListeners(final @Nullable String token) {
        for (IAnalyticsUserTokenDownloader.TokenListener tokenListener : mTokenListeners) {
            if (token != null) {
                tokenListener.onReceivedToken(token);
            } else {
                tokenListener.onFailedTokenDownload();
            }
        }
        // After one notification, listeners must queue again through getUserToken.
        mTokenListeners.clear();
    }

    private void setUserToken(final @Nullable String token) {
        Assertions.assertNotMainThread();
        mUserToken = token;
    }

    /**
     * Stores the user token.
     */
    private synchronized void saveUserToken(final @NonNull String token) {
        Assertions.assertNotMainThread();

        // If we already have a user token stored, keep it.
        if (getUserToken() != null) {
            return;
        }

        mDatabase.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(AnalyticsEventDatabaseHelper.Token.COLUMN_TOKEN, token);

            // Deleting first keeps the table at one row and avoids a primary-key clash with a
            // stored token.
            mDatabase.delete(AnalyticsEventDatabaseHelper.Token.TABLE_NAME, null, null);
            mDatabase.insert(AnalyticsEventDatabaseHelper.Token.TABLE_NAME, null, values);

            // Update previously added tokenless events.
            ContentValues updateValues = new ContentValues();
            updateValues.put(AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN, token);

            int updateCount = mDatabase.update(
                    AnalyticsEventDatabaseHelper.Event.TABLE_NAME,
                    updateValues,
                    AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN + " IS NULL",
                    null);
            Log.debug("Updated row count: " + updateCount);

            mDatabase.setTransactionSuccessful();
            // The token is cached only after the database write succeeded. Later saveUserToken
            // calls then return early.
            setUserToken(token);
        } catch (Exception e) {
            Log.error(e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
        } finally {
            mDatabase.endTransaction();
        }
    }

    @Override
    public void execute(final @NonNull AsyncDatabaseRunnable runnable) {
        // mDatabase is read when the task runs, so a task queued before clearEventStore finishes
        // uses the new connection.
        mBackgroundExecutor.execute(() -> runnable.run(mDatabase));
    }

    /**
     * The returned connection may be replaced later by clearEventStore.
     */
    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    public void closeDatabase() {
        // The isOpen check keeps a second call from closing the connection again.
        if (mDatabase.isOpen()) {
            mDatabase.close();
        }
    }
}
