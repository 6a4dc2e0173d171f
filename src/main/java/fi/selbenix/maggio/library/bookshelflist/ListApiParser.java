package fi.selbenix.maggio.library.bookshelflist;

import androidx.annotation.NonNull;

import fi.selbenix.common.Log;

import java.util.Collections;

import kotlinx.serialization.SerializationException;
import kotlinx.serialization.json.Json;

public final class ListApiParser {
  private final Json parser;

  public ListApiParser(Json parser) {
    this.parser = parser;
  }

  /**
   * Malformed JSON does not throw: the error is logged and a ListApiData with an empty map is
   * returned, which looks the same as having no lists.
   */
  @NonNull
  public final ListApiData parse(@NonNull String stringData) {
    try {
      return parser.decodeFromString(ListApiData.Companion.serializer(), stringData);
    } catch (SerializationException e) {
      Log.warn(e);
      return new ListApiData(Collections.emptyMap());
    }
  }
}
