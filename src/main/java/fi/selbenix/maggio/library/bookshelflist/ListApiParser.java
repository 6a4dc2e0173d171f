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
   * Malformed JSON is logged and the SerializationException is rethrown, so that it is not
   * mistaken for having no lists.
   */
  @NonNull
  public final ListApiData parse(@NonNull String stringData) {
    try {
      return parser.decodeFromString(ListApiData.Companion.serializer(), stringData);
    } catch (SerializationException e) {
      Log.warn(e);
      throw e;
    }
  }
}
