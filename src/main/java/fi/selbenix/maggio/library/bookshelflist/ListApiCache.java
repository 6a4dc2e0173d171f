package fi.selbenix.maggio.library.bookshelflist;

import androidx.annotation.NonNull;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.rxjava.Single;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * Wraps a persistence backend so that every disk access runs on the shared file-system executor.
 */
public final class ListApiCache {
  private final Executor fsExecutor;

  private final ListApiCachePersistence persistence;

  public ListApiCache(@NonNull File file) {
    // Convenience constructor that stores the cache in a single file.
    this(new ListApiCacheFile(file));
  }

  public ListApiCache(@NonNull ListApiCachePersistence persistence) {
    this.persistence = persistence;
    this.fsExecutor = ExecutorPool.INSTANCE.getFsExecutor();
  }

  /**
   * Persist data to cache, fire and forget.
   *
   * Runs off-UI thread.
   */
  public void cache(@NonNull String data) {
    fsExecutor.execute(() -> persistence.save(data));
  }

  /**
   * Delete cache, fire and forget.
   *
   * Runs off-UI thread.
   */
  public void delete() {
    fsExecutor.execute(persistence::delete);
  }

  /**
   * Read data from cache.
   *
   * Runs off-UI thread.
   */
  public Single<String> read() {
    // The read is scheduled each time the Single is subscribed, and any exception from the backend
    // becomes an error emission.
    return Single.create(emitter -> {
      fsExecutor.execute(() -> {
        try {
          @NonNull String data = persistence.read();
          emitter.onSuccess(data);
        } catch (Exception e) {
          emitter.onError(e);
        }
      });
    });
  }
}
