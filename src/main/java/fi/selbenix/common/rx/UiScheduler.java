/*
 * Gives a single shared RxJava scheduler that runs work on the UI executor from ExecutorPool.
 */
package fi.selbenix.common.rx;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.rxjava.Scheduler;
import fi.selbenix.rxjava.schedulers.Schedulers;

public final class UiScheduler {

    /**
     * A scheduler that schedules work on the UI executor.
     */

    public final Scheduler getScheduler() {
        // Every call returns the same scheduler, because the field is static and set once.
        return scheduler;
    }

    private static final Scheduler scheduler;

    private UiScheduler() {
    }

    static {
        // Runs when the class is loaded, so ExecutorPool must be able to supply its UI executor by
        // then.
        final Scheduler uiScheduler = Schedulers.from(ExecutorPool.INSTANCE.getUiExecutor());
        scheduler = uiScheduler;
    }

    public final static UiScheduler INSTANCE = new UiScheduler();
}
