/*
 * Deserializes a Gson JSON element into a Date by reading it as a string and passing it, with the
 * format list, to DateParserKt.parseDate.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type
import java.text.DateFormat
import java.util.Date

/**
 * Gson [JsonDeserializer] to parse date strings using the given [formats].
 */
class DateParser(val formats: List<DateFormat> = DateFormats.formats()) : JsonDeserializer<Date?> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): Date {
        // A missing element or a string that parseDate cannot convert both throw, so a successful
        // call always returns a non-null Date.
        return json?.asString?.let {
            DateParserKt.parseDate(formats, it)

                ?: throw Exception("Could not parse date string: $it")
        } ?: throw Exception("could not get date")
    }
}
