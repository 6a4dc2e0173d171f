/*
 * Gson deserializer that builds the development settings config from a JSON object holding an
 * items array. It reads each element's type field and hands the element back to the context as a
 * Button or Text; elements that are not objects, or carry another type, are dropped.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import fi.selbenix.common.Log

import java.lang.reflect.Type

class SettingsDevelopmentScreenConfigParser : JsonDeserializer<SettingsDevelopmentScreenConfig> {
    override fun deserialize(
        rootElement: JsonElement,
        type: Type,
        context: JsonDeserializationContext,
    ): SettingsDevelopmentScreenConfig? {
        // A root that is not an object, or an items field that is not an array, is logged and
        // yields null rather than throwing; a missing items field also yields null.
        val rootObject = runCatching { rootElement.asJsonObject }
            .getOrElse { Log.warn(it); null } ?: return null
        val jsonItems = runCatching { rootObject.getAsJsonArray("items") }
            .getOrElse { Log.warn(it); null } ?: return null

        val items = jsonItems.mapNotNull { jsonElement ->
            if (jsonElement !is JsonObject) return@mapNotNull null

            // A missing type maps to null through the safe call, so the element is dropped and the
            // remaining items keep their input order.
            when(jsonElement.get("type")?.asString) {
                "button" -> {
                    context.deserialize<SettingsDevelopmentScreenConfig.Item.Button>(
                        jsonElement,
                        SettingsDevelopmentScreenConfig.Item.Button::class.java,
                    )
                }
                "text" -> {
                    context.deserialize<SettingsDevelopmentScreenConfig.Item.Text>(
                        jsonElement,
                        SettingsDevelopmentScreenConfig.Item.Text::class.java,
                    )
                }
                else -> null
            }
        }

        // An array with no recognized entries still yields a config, with an empty item list.
        return SettingsDevelopmentScreenConfig(items)
    }
}
