/*
 * Parcelable product lists and timezone passed through fragment arguments to configure the latest
 * editions tab.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class LatestEditionsFragmentConfig(
    val mainProducts: List<String>,
    val secondaryProducts: List<String>?,
    val publishDateAdditionalSecondaryProducts: List<String>?,
    val publishDateTimezone: String?,
) : Parcelable
