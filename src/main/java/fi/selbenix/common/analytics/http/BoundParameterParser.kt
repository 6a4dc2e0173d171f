package fi.selbenix.common.analytics.http

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Gson's reader of a bound parameter. Only "consent" parameters are known; any other type, or an
 * incomplete one, reads as null.
 */
class BoundParameterParser : JsonDeserializer<BoundParameter?> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): BoundParameter? {
        val config = json.asJsonObject
        return when (config["type"]?.asString) {
            "consent" -> BoundParameterConsent.fromConfig(config)
            else -> null
        }
    }
}
