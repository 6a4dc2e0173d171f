/*
 * Sets the top bar's top padding to the top inset, replacing any earlier top padding and keeping
 * the other three sides unchanged.
 */
package fi.selbenix.maggio.library.news

import android.view.View

import androidx.core.graphics.Insets

internal suspend fun applyTopInset(
    topBar: View,
    insets: Insets,
) {
    topBar.setPadding(
        topBar.paddingLeft,
        insets.top,
        topBar.paddingRight,
        topBar.paddingBottom,
    )
}
