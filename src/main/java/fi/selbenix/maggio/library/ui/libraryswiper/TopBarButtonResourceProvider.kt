/*
 * Resolves the icon drawable, tint color and title for each top bar button, keyed by
 * TopBarButtonId, from an optional TopBarConfig, the current asset pack and bundled resources.
 * Icon lookups try sources in order: an asset named in the config, then an asset named after the
 * id, then, for some built-in buttons, a packaged drawable. Tint and title for the bookmark button
 * depend on a caller-supplied map of selected buttons. When nothing resolves, tints fall back to
 * white and titles to an empty string.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.core.content.res.ResourcesCompat
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.TopBarButtonId
import fi.selbenix.maggio.library.ui.TopBarButtonId.Bookmark
import fi.selbenix.maggio.library.ui.TopBarButtonId.Custom
import fi.selbenix.maggio.library.ui.TopBarButtonId.Downloads
import fi.selbenix.maggio.library.ui.TopBarButtonId.Notifications
import fi.selbenix.maggio.library.ui.TopBarButtonId.Search
import fi.selbenix.maggio.library.ui.TopBarButtonId.Settings
import fi.selbenix.maggio.library.ui.TopBarButtonId.Share
import fi.selbenix.maggio.library.ui.config.TopBarConfig

/**
 * resources supplies packaged fallback drawables and strings. With a null topBarConfig, only
 * assets named after ids and the packaged fallbacks can be returned.
 */
class TopBarButtonResourceProvider(
    private val resources: Resources,
    private val topBarConfig: TopBarConfig?,
) {

    /**
     * A getter rather than a stored field, so the pack is fetched from the static Provider on each
     * use and any method may see a different or missing pack between calls.
     */
    private val assetPack: AssetPack?
        get() = Provider.static.assetPackProvider.assetPack

    /**
     * Returns null unless a back-arrow asset is configured and an asset pack is present. Unlike
     * the built-in buttons, there is no packaged fallback.
     */
    fun backButtonDrawable(): Drawable? {
        val backArrowAsset = topBarConfig?.backArrowAsset ?: return null
        val assetPack = assetPack ?: return null
        return assetPack.getDrawable(backArrowAsset)
    }

    /**
     * A configured asset that the pack cannot find also falls through to the id-named asset. For
     * example, Search with no config and no pack yields fallback_top_bar_icon_search.
     */
    fun buttonDrawable(id: TopBarButtonId): Drawable? {
        return when (id) {
            Search -> {
                topBarConfig?.searchConfig?.let { config ->
                    assetPack?.getDrawable(config.iconAsset)
                }
                    ?: assetPack?.getDrawable(id.name)
                    ?: ResourcesCompat.getDrawable(resources, R.drawable.fallback_top_bar_icon_search, null)
            }

            Notifications -> {
                topBarConfig?.notificationsConfig?.let { config ->
                    assetPack?.getDrawable(config.iconAsset)
                }
                    ?: assetPack?.getDrawable(id.name)
                    ?: ResourcesCompat.getDrawable(resources, R.drawable.fallback_top_bar_icon_notifications, null)
            }

            Settings -> {
                topBarConfig?.settingsConfig?.let { config ->
                    assetPack?.getDrawable(config.iconAsset)
                }
                    ?: assetPack?.getDrawable(id.name)
                    ?: ResourcesCompat.getDrawable(resources, R.drawable.fallback_top_bar_icon_settings, null)
            }

            Downloads -> {
                topBarConfig?.downloadsConfig?.let { config ->
                    assetPack?.getDrawable(config.iconAsset)
                }
                    ?: assetPack?.getDrawable(id.name)
                    ?: ResourcesCompat.getDrawable(resources, R.drawable.ic_top_bar_download, null)
            }

            Share -> {
                topBarConfig?.shareArticleConfig?.let { config ->
                    assetPack?.getDrawable(config.iconAsset)
                }
                    ?: assetPack?.getDrawable(id.name)
                    ?: ResourcesCompat.getDrawable(resources, R.drawable.fallback_top_bar_icon_share, null)
            }

            is Custom -> {
                // Entries are matched by equality with id, and only the first match is used.
                // Custom has no packaged fallback, so this can return null.
                topBarConfig?.identifiedButtons
                    ?.firstOrNull { it.id == id }
                    ?.let { config ->
                        assetPack?.getDrawable(config.iconAsset)
                    }
                    ?: assetPack?.getDrawable(id.name)
            }

            else -> assetPack?.getDrawable(id.name)
        }
    }

    /**
     * Only Bookmark consults configured assets. Every other id gets the asset named after it,
     * whatever the selected flag.
     */
    fun toggleButtonDrawable(id: TopBarButtonId, selected: Boolean): Drawable? {
        return when (id) {
            Bookmark -> {
                // The packaged bookmark drawables are reached only when bookmarkConfig exists.
                // Without it, the result is the id-named asset or null for both states.
                topBarConfig?.bookmarkConfig?.let { config ->
                    if (selected) {
                        assetPack?.getDrawable(config.selected.iconAsset)
                            ?: ResourcesCompat.getDrawable(resources, R.drawable.fallback_top_bar_icon_bookmark_filled, null)
                    } else {
                        assetPack?.getDrawable(config.unselected.iconAsset)
                            ?: ResourcesCompat.getDrawable(resources, R.drawable.fallback_top_bar_icon_bookmark, null)
                    }
                }
                    ?: assetPack?.getDrawable(id.name)
            }

            else -> assetPack?.getDrawable(id.name)
        }
    }

    /**
     * Each branch yields a nullable color, and any null becomes Color.WHITE. The bookmark counts
     * as selected only when the map holds true for it. A missing key counts as unselected, so an
     * empty map with no unselected color group gives white.
     */
    @ColorInt
    fun buttonTint(
        context: Context,
        selectedButtons: Map<TopBarButtonId, Boolean>,
        id: TopBarButtonId,
    ): Int = when (id) {
        Search -> topBarConfig?.searchConfig?.colorGroup?.colorForCurrentTheme(context)
        Notifications -> topBarConfig?.notificationsConfig?.colorGroup?.colorForCurrentTheme(context)
        Settings -> topBarConfig?.settingsConfig?.colorGroup?.colorForCurrentTheme(context)
        Share -> topBarConfig?.shareArticleConfig?.colorGroup?.colorForCurrentTheme(context)
        Downloads -> topBarConfig?.downloadsConfig?.colorGroup?.colorForCurrentTheme(context)

        // The selected flag picks between the selected and unselected color groups of
        // bookmarkConfig.
        Bookmark ->
            if (selectedButtons[id] == true) {
                topBarConfig?.bookmarkConfig?.selected?.colorGroup
                    ?.colorForCurrentTheme(context)
            } else {
                topBarConfig?.bookmarkConfig?.unselected?.colorGroup
                    ?.colorForCurrentTheme(context)
            }

        is Custom -> topBarConfig?.identifiedButtons
            ?.firstOrNull { it.id == id }
            ?.colorGroup
            ?.colorForCurrentTheme(context)

    } ?: Color.WHITE

    /**
     * Built-in buttons use string resources. Bookmark uses fixed literals chosen by its selected
     * flag in the map. A Custom id with no matching configured button, or a null title, gives "".
     */
    fun buttonTitle(
        id: TopBarButtonId,
        selectedButtons: Map<TopBarButtonId, Boolean>,
    ): String = when (id) {
        is Search -> resources.getString(R.string.ui_top_bar_button_search)
        is Notifications -> resources.getString(R.string.ui_top_bar_button_notifications)
        is Settings -> resources.getString(R.string.ui_top_bar_button_settings)
        is Share -> resources.getString(R.string.ui_top_bar_button_share)
        is Downloads -> resources.getString(R.string.ui_top_bar_button_downloads)

        is Bookmark ->
            if (selectedButtons[id] == true) {
                "Remove bookmark"
            } else {
                "Add bookmark"
            }

        is Custom -> topBarConfig?.identifiedButtons
            ?.firstOrNull { it.id == id }
            ?.title
    } ?: ""
}
