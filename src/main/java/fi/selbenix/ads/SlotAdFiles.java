/*
 * Keeps three files (ad selector, its ETag and a state string) and does all disk work on the
 * background executor. Loads read on the background executor and hand their results to callbacks
 * on the main executor. Saves are fire-and-forget background tasks with no completion callback.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class SlotAdFiles {
    private final Executor mainExecutor;
    private final Executor backgroundExecutor;
    private final File adSelectorFile;
    private final File etagFile;
    private final File stateFile;

    public SlotAdFiles(Executor mainExecutor, Executor backgroundExecutor, File adSelectorFile, File etagFile, File stateFile) {
        this.mainExecutor = mainExecutor;
        this.backgroundExecutor = backgroundExecutor;
        this.adSelectorFile = adSelectorFile;
        this.etagFile = etagFile;
        this.stateFile = stateFile;
    }

    /**
     * The callback always runs on the main executor, never on the thread that read the file.
     */
    private void loadString(File file, Function1<? super String, Unit> callback) {
        backgroundExecutor.execute(() -> {
            var result = Helpers.loadStringFromDisk(file);
            mainExecutor.execute(() -> callback.invoke(result));
        });
    }

    private void saveString(File file, String string) {
        backgroundExecutor.execute(() -> Helpers.saveStringToDisk(file, string));
    }

    public void loadAdSelector(Function2<? super String, ? super String, Unit> callback) {
        Log.debug("Loading ad selector.");
        // Both files are read in one background task so the callback gets the selector and its
        // ETag together in one call.
        backgroundExecutor.execute(() -> {
            var adSelector = Helpers.loadStringFromDisk(adSelectorFile);
            var eTag = Helpers.loadStringFromDisk(etagFile);
            mainExecutor.execute(() -> callback.invoke(adSelector, eTag));
        });
    }

    public void loadState(Function1<? super String, Unit> callback) {
        Log.debug("Loading state.");
        loadString(stateFile, callback);
    }

    /**
     * The two writes are queued as separate tasks. A null eTag leaves the existing ETag file
     * untouched, so a later load can return the new selector with the older ETag.
     */
    public void saveAdSelector(String adSelector, String eTag) {
        Log.debug("Saving ad selector.");
        saveString(adSelectorFile, adSelector);
        if (eTag != null) {
            saveString(etagFile, eTag);
        }
    }

    public void saveState(String state) {
        Log.debug("Saving state.");
        saveString(stateFile, state);
    }
}
