/*
 * Each time ScreenTracker reports navigation to a new screen, sets the analytics "ScreenId"
 * attribute to a new random UUID string, so each navigation gets a different value.
 */
package fi.selbenix.maggio.library.analytics;

import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.ui.ScreenTracker;

import java.util.Collections;
import java.util.UUID;

public final class ScreenIdCoordinator implements ScreenTracker.ScreenTrackerListener {
    public static final int $stable = 0;

    @Override // fi.selbenix.maggio.library.ui.ScreenTracker.ScreenTrackerListener
    public void onUserNavigatedToNewScreen() {
        String string = UUID.randomUUID().toString();
        LibraryAnalytics.INSTANCE.addExternalAttributes(Collections.singletonMap("ScreenId", string));
    }
}
