/*
 * Holds an edition with its ordered spreads and derives counts, page geometry and index mappings
 * from them. Derived values are not parcelled and are rebuilt from spreads when an instance is
 * created. Both index methods first expand the spreads into a slot list: each Ad counts as one ad
 * slot, each Spread as two page slots and any other spread as one page slot. invalidate clears the
 * flights of static ads through reflection.
 */
package fi.selbenix.editions.reader.editions

import android.os.Parcelable
import androidx.compose.ui.unit.IntSize
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.Log
import java.lang.reflect.Method
import java.util.UUID
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

@Parcelize
data class EditionsReaderModel(
  val edition: LegacyEdition,
  val spreads: List<EditionsSpreadModel>
): Parcelable {
  /**
   * Not written to the parcel; it is recomputed from spreads when the model is rebuilt.
   */
  @IgnoredOnParcel
  val numSpreads: Int = spreads.size
  @IgnoredOnParcel
  val spreadsWithoutAds = spreads.filterNot { it.isAd }
  @IgnoredOnParcel
  val numSpreadsWithoutAds = spreadsWithoutAds.size

  /**
   * Joins each spread's ids in spread order and keeps duplicates.
   */
  val contentIds: List<UUID> get() = mutableListOf<UUID>().apply { spreads.forEach { addAll(it.contentIds) } }

  private fun firstCover(): EditionsSpreadModel.Cover? = spreads.filterIsInstance<EditionsSpreadModel.Cover>().firstOrNull()
  /**
   * With no Cover spread, 650x1000 is used.
   */
  val pageSize: IntSize get() = firstCover()?.page?.size ?: IntSize(650, 1000)
  val originalPageSize: IntSize get() = firstCover()?.page?.originalSize ?: IntSize(650, 1000)
  val pageAspectRatio: Float get() = pageSize.width.toFloat() / pageSize.height
  /**
   * Two pages side by side: 650x1000 gives 1300 / 1000 = 1.3.
   */
  val spreadAspectRatio: Float get() = (pageSize.width * 2).toFloat() / pageSize.height

  // SlotAdFlight.invalidate is not publicly accessible, so it is called via reflection
  private val invalidateSlotAdFlightMethod: Method get() = SlotAdFlight::class.java.getDeclaredMethod("invalidate")
  /**
   * Any reflection or call failure is only logged, so invalidate goes on with the remaining ads.
   */
  private fun invalidateSlotAdFlight(slotAdFlight: SlotAdFlight) {
    try {
      val method = invalidateSlotAdFlightMethod
      method.isAccessible = true
      method.invoke(slotAdFlight)
    } catch (e: Exception) {
      Log.error(e)
    }
  }

  // Ads take one slot, regular spreads two pages, other spreads one page
  fun contentIndexToIndex(contentIndex: Int): Int {
    // In the slot list, true marks an ad slot. For [Cover, Ad, Spread] the list is [false, true,
    // false, false]: content index 1 maps to slot 2 and content index 2 maps to slot 3.
    val spreadTypes = mutableListOf<Boolean>()

    for (spread in this.spreads) when (spread) {
      is EditionsSpreadModel.Ad -> spreadTypes += true
      is EditionsSpreadModel.Spread -> spreadTypes += listOf(false, false)
      else -> spreadTypes += false
    }

    var currentPagedContentIndex = 0

    for ((index, spreadTypeAd) in spreadTypes.withIndex()) {
      if (!spreadTypeAd) {
        if (currentPagedContentIndex == contentIndex) return index
        currentPagedContentIndex += 1
      }
    }

    // A content index past the last page slot maps to the final slot; with no spreads this returns
    // -1.
    return spreadTypes.size - 1
  }

  fun indexToContentIndex(index: Int): Int? {
    val spreadTypes = mutableListOf<Boolean>()

    for (spread in this.spreads) when (spread) {
      is EditionsSpreadModel.Ad -> spreadTypes += true
      is EditionsSpreadModel.Spread -> spreadTypes += listOf(false, false)
      else -> spreadTypes += false
    }

    // The index must lie within the slot list, or this throws IndexOutOfBoundsException.
    val wantedSpreadType = spreadTypes[index]

    return if (wantedSpreadType) {
      null
    } else {
      // Counts the page slots before index: with [false, true, false, false], index 3 gives 2,
      // while index 1 is an ad slot and gives null.
      var currentIndex = 0
      for (i in 0 until index) if (!spreadTypes[i]) {
        currentIndex += 1
      }
      return currentIndex
    }
  }

  /**
   * Only static ads that have a flight are invalidated; every other spread is skipped.
   */
  fun invalidate() = this.spreads.forEach { spread ->
    if (spread is EditionsSpreadModel.Ad && spread.ad is EditionsAd.Static) {
      spread.ad.slotAdFlight?.let { slotAdFlight -> this.invalidateSlotAdFlight(slotAdFlight) }
    }
  }
}
