/*
 * A stateless one-argument callback. Id 0 sends an AssetPack to an app handler, and any other id
 * sends a SharedPreferences.Editor to an EntitlementsAnalyticsDataStore handler.
 */
package fi.selbenix.maggio.library

import android.content.SharedPreferences
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore

class `MaggioStandaloneApp$$ExternalSyntheticLambda17`(
    @JvmField val `$r8$classId`: Int
) : Function1<Any?, Any?> {

    override fun invoke(input: Any?): Any? {
        return when (`$r8$classId`) {
            0 -> MaggioStandaloneApp.`$r8$lambda$W3Lo4vTkgP5nO_9ovWPfz2S29sk`(input as AssetPack)
            else -> EntitlementsAnalyticsDataStore.`$r8$lambda$yAYKg7nU7KVkUfqvwMpJcHvzB8I`(input as SharedPreferences.Editor)
        }
    }
}
