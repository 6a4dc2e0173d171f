/*
 * Stores the list cache as one file: saves and reads go through the Helpers string helpers, and
 * delete removes the file.
 */
package fi.selbenix.maggio.library.bookshelflist;

import androidx.annotation.NonNull;

import fi.selbenix.common.Helpers;

import java.io.File;

public final class ListApiCacheFile implements ListApiCachePersistence {
  private final File file;

  public ListApiCacheFile(@NonNull File file) {
    this.file = file;
  }

  @Override
  public void save(@NonNull String data) {
    Helpers.saveStringToDisk(file, data);
  }

  @Override
  public void delete() {
    // The boolean result of File.delete is ignored, so a missing file is not an error.
    file.delete();
  }

  @Override
  @NonNull
  public String read() {
    return Helpers.loadStringFromDisk(file);
  }
}
