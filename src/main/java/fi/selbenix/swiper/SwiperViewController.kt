/*
 * Builds a SwiperView whose data source and delegate are an AdDisplayingDataSource wrapping the
 * caller's, with a SwiperSlotAdViewPolicy tied back to this controller for ad slots. Callers work
 * through swiper, which is that wrapper, and through handleEvent, which applies entry changes
 * quietly and refreshes the pager on StateUpdated.
 */
package fi.selbenix.swiper

import android.content.Context

import fi.selbenix.ads.AdView
import fi.selbenix.ads.SlotAdFlight

import kotlin.ranges.IntRange

import kotlinx.coroutines.flow.SharedFlow

class SwiperViewController(private val context: Context, dataSource: Swiper.DataSource, delegate: Swiper.Delegate): SwiperSlotAdProvider {
    private val adDisplayingDataSource: AdDisplayingDataSource = AdDisplayingDataSource(SwiperSlotAdViewPolicy(this))
    val swiperView: SwiperView

    init {
        adDisplayingDataSource.setOriginDataSource(dataSource)
        adDisplayingDataSource.setOriginDelegate(delegate)
        // The wrapper is both data source and delegate, so every page and callback passes through
        // it; it receives the view only after the view is built from it.
        val swiperView = SwiperView(context, adDisplayingDataSource, adDisplayingDataSource)
        this.swiperView = swiperView
        adDisplayingDataSource.setSwiper(swiperView)
    }

    val currentPageFlow: SharedFlow<Int> get() = swiperView.currentPageFlow

    val swiper: Swiper get() = adDisplayingDataSource

    fun handleEvent(event: Event) {
        return when (event) {
            is Event.EntriesAdded -> {
                swiperView.insertPagesQuietly(event.indexes)
            }
            is Event.EntryRemoved -> {
                swiperView.removePageQuietly(event.index)
            }
            is Event.StateUpdated -> {
                swiperView.notifyOfUpdateCompletion()
            }
        }
    }

    override fun nextFlight(): SlotAdFlight? {
        return null
    }

    fun setSwipeEnabled(enabled: Boolean) {
        swiperView.setSwipeEnabled(enabled)
    }

    override fun viewForAdFlight(flight: SlotAdFlight): AdView {
        // Each call builds a new AdView configured for the flight, with a fixed background colour.
        val adView = AdView(context)
        adView.setBackgroundColor(0xFF_00_00_00.toInt())
        adView.configure(flight, null)
        return adView
    }

    sealed class Event {
        data class EntriesAdded(val indexes: IntRange): Event()
        data class EntryRemoved(val index: Int): Event()
        object StateUpdated : Event()
    }
}
