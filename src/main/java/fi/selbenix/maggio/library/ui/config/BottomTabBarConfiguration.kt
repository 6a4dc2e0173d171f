/*
 * Styles a BottomNavigationView from theme-aware color groups and an optional asset-pack font.
 * configureBottomTabBar sets checked and unchecked tints for icons and text and replaces the
 * background with a drawable that paints the fill and a thin top separator. It then either hides
 * the labels or applies the font and size. The nullable constructor fills the same defaults that
 * defaultConfig uses.
 */
package fi.selbenix.maggio.library.ui.config

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.shape.MaterialShapeDrawable
import fi.selbenix.common.Helpers
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack

class BottomTabBarConfiguration(
    val backgroundColor: ColorGroup,
    val activeColor: ColorGroup,
    val inactiveColor: ColorGroup,
    private val fontName: String?,
    val fontSize: Float,
    val separatorBarColor: ColorGroup,
    val hideTitles: Boolean,
) {

    /**
     * Replaces each missing value with a default, so a config with every field null behaves like
     * defaultConfig(), for example fontSize null becomes 11f.
     */
    constructor(
        backgroundColor: ColorGroup?,
        activeColor: ColorGroup?,
        inactiveColor: ColorGroup?,
        fontName: String?,
        fontSize: Float?,
        separatorBarColor: ColorGroup?,
        hideTitles: Boolean?,
    ) : this(
        backgroundColor ?: BottomTabBarConfigurationKt.DEFAULT_BACKGROUND_COLOR,
        activeColor ?: BottomTabBarConfigurationKt.DEFAULT_ACTIVE_COLOR,
        inactiveColor ?: BottomTabBarConfigurationKt.DEFAULT_INACTIVE_COLOR,
        fontName,
        fontSize ?: 11f,
        separatorBarColor ?: BottomTabBarConfigurationKt.DEFAULT_SEPARATOR_COLOR,
        hideTitles ?: false,
    )

    private val assetPack: AssetPack?
        get() = Provider.static.assetPackProvider.assetPack

    /**
     * Falls back to DEFAULT_BOLD when fontName is null, when no asset pack is loaded, or when the
     * pack returns no file for that name.
     */
    private fun typeFace(): Typeface = fontName?.let { fn ->
        assetPack?.fontFile(fn)
    }?.let {
        Typeface.createFromFile(it)
    } ?: Typeface.DEFAULT_BOLD

    fun configureBottomTabBar(tabBar: BottomNavigationView) {
        // The negated attribute matches unchecked items. The order pairs with colors below:
        // checked items get activeColor and all others get inactiveColor.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(-android.R.attr.state_checked))

        val colors = intArrayOf(
            activeColor.colorForCurrentTheme(tabBar.context),
            inactiveColor.colorForCurrentTheme(tabBar.context),
        )

        val colorState = ColorStateList(states, colors)
        tabBar.itemIconTintList = colorState
        tabBar.itemTextColor = colorState

        // Colors are resolved once here from the view's current theme, so a theme change needs
        // another configureBottomTabBar call to take effect.
        tabBar.background = object : MaterialShapeDrawable() {
            private val separatorHeight = 1F // Height is in dp
            private val backgroundPaint = Paint().apply {
                color = this@BottomTabBarConfiguration.backgroundColor.colorForCurrentTheme(tabBar.context)
            }

            private val separatorPaint = Paint().apply {
                color = separatorBarColor.colorForCurrentTheme(tabBar.context)
            }

            override fun draw(canvas: Canvas) {
                canvas.drawRect(bounds, backgroundPaint)
                // The separator runs from the top edge down by 1 dp converted to pixels, for
                // example 3 px on a display with density 3, drawn over the background fill.
                canvas.drawRect(
                    Rect(
                        bounds.left,
                        bounds.top,
                        bounds.right,
                        bounds.top + Helpers.convertDpToPixels(tabBar.context, separatorHeight).toInt(),
                    ),
                    separatorPaint,
                )
            }
        }

        if (hideTitles) {
            // With titles hidden, fontName and fontSize are ignored.
            tabBar.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_UNLABELED
        } else {
            BottomTabBarConfigurationKt.setTabBarFont(tabBar, typeFace(), fontSize)
        }
    }

    companion object {
        fun defaultConfig() = BottomTabBarConfiguration(
            backgroundColor = BottomTabBarConfigurationKt.DEFAULT_BACKGROUND_COLOR,
            activeColor = BottomTabBarConfigurationKt.DEFAULT_ACTIVE_COLOR,
            inactiveColor = BottomTabBarConfigurationKt.DEFAULT_INACTIVE_COLOR,
            fontName = null,
            fontSize = 11F,
            separatorBarColor = BottomTabBarConfigurationKt.DEFAULT_SEPARATOR_COLOR,
            hideTitles = false,
        )
    }
}
