package fi.selbenix.ads;

/**
 * Stores analytics events in a database.
 */
interface EventStore {
    /**
     * Stores the event at once. Must be called off the main thread.
     */
    void addEvent(Event event);

    /**
     * Runs the runnable on the store's background thread, after the work queued before it.
     */
    void execute(AsyncDatabaseRunnable runnable);
}
