/*
 * Loads the app logo drawables once, at construction, from the asset pack that the global provider
 * returns. If there is no pack, all three stay null. The tab navigator logo falls back to the 48h
 * logo, and the top-bar logo is loaded only when a config is passed.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.graphics.drawable.Drawable
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.ui.config.TopBarConfig

class AppLogoProvider(config: TopBarConfig? = null) {
    var appLogoDrawable: Drawable? = null
        private set

    var appLogoDrawableForMenuTabNavigator: Drawable? = null
        private set

    var appLogoDrawableForTopBarWithButtons: Drawable? = null
        private set

    init {
        // Copied to a local because the getter asks the provider again on every access.
        val assetPack = assetPack
        if (assetPack != null) {
            appLogoDrawable = assetPack.getDrawable("AppLogo-48h.png")
            appLogoDrawableForMenuTabNavigator = assetPack.getDrawable("TabBarAppLogo.png") ?: appLogoDrawable
            config?.let {
                appLogoDrawableForTopBarWithButtons = assetPack.getDrawable(it.logoAsset)
            }
        }
    }

    private val assetPack: AssetPack?
        get() = Provider.static.assetPackProvider.getAssetPack()
}
