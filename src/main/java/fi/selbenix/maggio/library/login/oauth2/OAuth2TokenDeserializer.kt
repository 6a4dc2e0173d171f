package fi.selbenix.maggio.library.login.oauth2

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/** Reads a token response's token string into an [OAuth2Token]; JSON null stays null. */
class OAuth2TokenDeserializer : JsonDeserializer<OAuth2Token<*>> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): OAuth2Token<*>? =
        if (json.isJsonNull) null else OAuth2Token<OAuth2TokenType>(json.asString)
}
