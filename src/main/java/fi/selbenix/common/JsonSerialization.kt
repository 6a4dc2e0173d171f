package fi.selbenix.common

import java.io.File
import java.net.URI
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.SerializersModuleBuilder

public object JsonSerialization {

    /**
     * Default Json instance with application-wide default configuration.
     */
    public val default: Json by lazy {
        // Built once on first access and then shared by every caller.
        create()
    }

    /**
     * Create new Json instance with custom configuration.
     *
     * [configure] can register additional serializers into the serializers module.
     */
    public fun create(configure: (SerializersModuleBuilder.() -> Unit) = {}): Json {
        return Json {
            // Unknown keys are skipped, null properties are not written, and enum names match in
            // any case.
            ignoreUnknownKeys = true
            explicitNulls = false
            decodeEnumsCaseInsensitive = true
            isLenient = true

            serializersModule = SerializersModule {
                contextual(URI::class, UriSerializer.INSTANCE)
                contextual(Guid::class, GuidSerializer)
                contextual(UUID::class, UuidSerializer.INSTANCE)
                contextual(Any::class, AnySerializer)
                contextual(File::class, FileSerializer.INSTANCE)

                // Runs after the built-in registrations, so the same builder holds both sets of
                // serializers.
                configure()
            }
        }
    }
}
