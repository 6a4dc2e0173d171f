/*
 * Process-wide set of executors, each created once when the class loads. It holds the UI-thread
 * executor, a single-thread executor for serialized CPU work, an unbounded cached pool for
 * parallel CPU work, a single-thread executor for file-system work and a fixed pool of ten threads
 * for network work. Tasks on either single-thread executor run one at a time in submission order.
 * None is shut down here.
 */
package fi.selbenix.common;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorPool {
    public static final ExecutorPool INSTANCE;
    private static final Executor cpuExecutor;
    private static final Executor cpuPoolExecutor;
    private static final Executor fsExecutor;
    private static final Executor networkCpuPool;
    private static final Executor uiExecutor;

    static {
        ExecutorPool executorPool = new ExecutorPool();
        INSTANCE = executorPool;
        uiExecutor = UiThreadExecutor.INSTANCE;
        ExecutorService cpuService = Executors.newSingleThreadExecutor();
        cpuExecutor = cpuService;
        // The cached pool creates threads on demand and reuses idle ones, so it has no fixed upper
        // bound.
        ExecutorService cpuPoolService = Executors.newCachedThreadPool();
        cpuPoolExecutor = cpuPoolService;
        ExecutorService fsService = Executors.newSingleThreadExecutor();
        fsExecutor = fsService;
        // At most ten network tasks run at once; further tasks wait in the queue.
        ExecutorService networkService = Executors.newFixedThreadPool(10);
        networkCpuPool = networkService;
    }

    private ExecutorPool() {
    }

    public final Executor getCpuExecutor() {
        return cpuExecutor;
    }

    public final Executor getCpuPoolExecutor() {
        return cpuPoolExecutor;
    }

    public final Executor getFsExecutor() {
        return fsExecutor;
    }

    public final Executor getNetworkCpuPool() {
        return networkCpuPool;
    }

    public final Executor getUiExecutor() {
        return uiExecutor;
    }
}
