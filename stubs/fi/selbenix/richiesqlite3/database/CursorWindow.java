// Stand-in for the bundled-SQLite database API (fi.selbenix.richiesqlite3, an AOSP copy with its root
// renamed): it hands all work on to the platform's android.database, here the window a cursor fills.
package fi.selbenix.richiesqlite3.database;

/** A cursor window of the given name and size in bytes; the platform window does the work. */
public class CursorWindow extends android.database.CursorWindow {

    public CursorWindow(String name, long windowSizeBytes) {
        super(name, windowSizeBytes);
    }
}
