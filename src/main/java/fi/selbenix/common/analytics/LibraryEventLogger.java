package fi.selbenix.common.analytics;

import android.content.Context;

import java.util.Map;

/**
 * One analytics destination: the HTTP logger, an outside service (Braze, Firebase, ...) or the
 * forwarder to LibraryAnalytics. It gets every event and the session and sign-in changes.
 */
public interface LibraryEventLogger {
    /** Attributes that stay on all later events until removed. */
    void addExternalAttributes(Map<String, Object> attributes);

    void endSession();

    /** Called once, right after the logger is created. */
    void onCreate(Context context);

    void onEvent(Event event);

    void removeExternalAttribute(String key);

    void resumeSession();

    void setSignedIn(boolean signedIn);

    void startSession();
}
