/*
 * Storage contract for the list cache: save, delete and read one string.
 */
package fi.selbenix.maggio.library.bookshelflist;

import androidx.annotation.NonNull;

public interface ListApiCachePersistence {
  void save(@NonNull String data);
  void delete();
  @NonNull
  String read();
}
