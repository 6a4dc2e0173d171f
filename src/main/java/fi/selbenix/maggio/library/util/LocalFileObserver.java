/*
 * Waits for a file to appear, then runs a completion once. Polling starts as soon as the object is
 * built, and the completion runs on the callback executor, not the scheduler.
 */
package fi.selbenix.maggio.library.util;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LocalFileObserver {
    public static final int $stable = 8;
    private final Executor callbackExecutor;
    private final Function0<Unit> completion;
    private final ScheduledExecutorService executor;
    private final String filePath;

    public LocalFileObserver(String filePath, ScheduledExecutorService scheduledExecutorService, Executor executor, Function0<Unit> completion) {
        this.filePath = filePath;
        this.executor = scheduledExecutorService;
        this.callbackExecutor = executor;
        this.completion = completion;
        // Checking here means the completion is handed to the callback executor right away when
        // the file already exists.
        checkFile();
    }

    // Polls every 100 ms until the file exists, then runs the completion on the callback executor.
    private final void checkFile() {
        if (new File(this.filePath).exists()) {
            this.callbackExecutor.execute(() -> checkFile$lambda$1(this));
        } else {
            // Each check that finds no file schedules one more check, so polling goes on until the
            // file exists.
            this.executor.schedule(() -> checkFile$lambda$0(this), 100L, TimeUnit.MILLISECONDS);
        }
    }

    private static final void checkFile$lambda$0(LocalFileObserver localFileObserver) {
        localFileObserver.checkFile();
    }

    private static final void checkFile$lambda$1(LocalFileObserver localFileObserver) {
        localFileObserver.completion.invoke();
    }
}
