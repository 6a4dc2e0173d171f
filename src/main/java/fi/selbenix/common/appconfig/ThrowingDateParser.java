package fi.selbenix.common.appconfig;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Reads a config date in any of the app's date formats; a date in none of them fails the whole
 * parse.
 */
final class ThrowingDateParser implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        String text = json.getAsString();
        Date date = DateParserKt.parseDate(DateFormats.formats(), text);
        if (date == null) {
            throw new JsonParseException("Could not parse date string: " + text);
        }
        return date;
    }
}
