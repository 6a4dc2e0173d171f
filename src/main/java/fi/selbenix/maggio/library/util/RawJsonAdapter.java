/*
 * Lets a String field hold raw JSON text. On read it takes any JSON value and keeps its compact
 * text, e.g. {"a": 1} becomes {"a":1}. On write the string goes out as JSON, not as a quoted
 * string.
 */
package fi.selbenix.maggio.library.util;

import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class RawJsonAdapter extends TypeAdapter<String> {
    public static final int $stable = 8;

    @Override // com.google.gson.TypeAdapter
    public String read(JsonReader jsonReader) {
        String jsonElement = JsonParser.parseReader(jsonReader).toString();
        return jsonElement;
    }

    @Override // com.google.gson.TypeAdapter
    public void write(JsonWriter jsonWriter, String value) throws IOException {
        if (jsonWriter != null) {
            jsonWriter.jsonValue(value);
        }
    }
}
