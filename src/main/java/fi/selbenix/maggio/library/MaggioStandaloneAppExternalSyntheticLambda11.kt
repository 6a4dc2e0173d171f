/*
 * A zero-argument callback whose id picks its job: id 0 calls an app handler with the stored
 * MaggioStandaloneApp, and any other id returns the child serializers of a stored serial
 * descriptor.
 */
package fi.selbenix.maggio.library

import kotlinx.serialization.internal.EMPTY_SERIALIZER_ARRAY
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

class `MaggioStandaloneApp$$ExternalSyntheticLambda11`(
    @JvmField val `$r8$classId`: Int,
    @JvmField val `f$0`: Any?
) : Function0<Any?> {

    override fun invoke(): Any? {
        return when (`$r8$classId`) {
            0 -> MaggioStandaloneApp.`$r8$lambda$4D8_tkDp1qp4P2Qq_TG6snCjzPQ`(`f$0` as MaggioStandaloneApp)
            else -> {
                // When the descriptor has no generated serializer, the shared empty serializer
                // array is returned in place of null.
                val generatedSerializer = (`f$0` as PluginGeneratedSerialDescriptor).generatedSerializer
                generatedSerializer?.childSerializers() ?: EMPTY_SERIALIZER_ARRAY
            }
        }
    }
}
