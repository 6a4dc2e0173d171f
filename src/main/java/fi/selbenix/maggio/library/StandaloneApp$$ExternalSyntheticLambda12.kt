/*
 * Casts its single argument to AssetPack and returns whatever StandaloneApp.onAssetPack gives
 * back, capturing nothing.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.assetpacks.AssetPack

public class `StandaloneApp$$ExternalSyntheticLambda12`() : Function1<Any, Any?> {
    public override fun invoke(p0: Any): Any? {
        return StandaloneApp.onAssetPack(p0 as AssetPack)
    }
}
