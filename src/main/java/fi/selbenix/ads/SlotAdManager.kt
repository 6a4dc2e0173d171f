package fi.selbenix.ads

import fi.selbenix.ads.interfaces.AdLoading
import fi.selbenix.ads.interfaces.ISlotAdSelectorDownloader
import fi.selbenix.ads.interfaces.PersistentListener
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.ReadWriteKeyValueStore
import java.io.File

/**
 * Keeps the current selector, the set of flights still downloading, and the persisted selector
 * state in step.
 */
internal class SlotAdManager(
    private val slotAdFiles: SlotAdFiles,
    private val adSelectorDownloader: ISlotAdSelectorDownloader,
    private val slotAdContainer: File,
    private val adManagerInternal: AdManagerInternal,
    private val adLoading: AdLoading,
    private val globalParameters: ReadWriteKeyValueStore,
    private val listener: Listener
) : SlotAdSelectorDownloaderListener {

    interface Listener {
        fun onAdSelectorInjected()
        fun onAllAdsComplete()
    }

    /**
     * Set on the first requested download. Cleared only when downloadingSlotAds becomes empty.
     */
    private var isDownloadingAds: Boolean = false
    private val downloadingSlotAds = mutableSetOf<String>()

    /**
     * A placeholder until a selector is read from disk or downloaded.
     */
    internal var slotAdSelector: ISlotAdSelector = PreInitSlotAdSelector()

    /**
     * The listener is registered before loadAdSelector, which may call refresh() and start a
     * download.
     */
    init {
        // add the listener
        adSelectorDownloader.setListener(this)

        // add the persistent listener
        addPersistentListener(slotAdContainer, adManagerInternal)

        // load the advert selector
        loadAdSelector()
    }

    /* Private */

    private fun addPersistentListener(slotAdContainer: File, adManagerInternal: AdManagerInternal) {
        adManagerInternal.addPersistentListener(object : PersistentListener() {
            override fun onLoadFailed(identifier: String, file: File) {
                // Events for other containers are ignored.
                if (slotAdContainer == file) {
                    // A failed load still leaves the set, so onAllAdsComplete can fire.
                    updateDownloadingSlotAds(identifier)
                }
            }

            override fun onLoaded(identifier: String, file: File) {
                if (slotAdContainer == file) {
                    // enable the ad within the selector
                    slotAdSelector.enableAd(identifier)
                    updateDownloadingSlotAds(identifier)
                }
            }
        })
    }

    /**
     * Returns null if any part is missing.
     */
    private fun createSlotAdFlight(ad: Ad?, slotName: String?, identifier: String?): SlotAdFlight? {
        if (ad == null || slotName == null || identifier == null) return null
        return SlotAdFlight(ad, slotName, identifier)
    }

    /**
     * Load the ad selector from disk if it exists.
     */
    private fun loadAdSelector() {
        // With a stored selector, saved state is applied and ads are synced before refreshing. The
        // stored etag is then given to the downloader.
        slotAdFiles.loadAdSelector { adSelector, etag ->
            adSelector?.let { selector ->
                try {
                    // On a parse failure the current selector is kept (at first the placeholder),
                    // and the flow continues.
                    slotAdSelector = SlotAdSelector(selector, globalParameters)
                } catch (e: Exception) {
                    Log.error(e)
                }
                // refresh runs only after the state is applied and the ad list is processed.
                loadState { refresh() }
                adSelectorDownloader.setEtag(etag)
                return@loadAdSelector
            }

            // we don't have an ad selector, so download it
            refresh()
        }
    }

    /**
     * A null state leaves the selector's state as it was. The ad list is synced before function
     * runs.
     */
    private fun loadState(function: () -> Unit) {
        slotAdFiles.loadState { state ->
            state?.let { slotAdSelector.setState(it) }
            slotAdSelector.adList?.let {
                processAdList(it)
            }
            function()
        }
    }

    private fun processAdJson(json: String, slotName: String): SlotAdFlight? {
        val result = SlotAdJsonProcessor.processAd(json, adLoading, slotAdContainer)
        // The state is saved even when no ad is produced.
        result.state?.let { slotAdFiles.saveState(it) }
        result.ad?.let { ad ->
            return createSlotAdFlight(ad, slotName, result.identifier)
        }
        return null
    }

    private fun processAdList(slotAds: List<SlotAdInfo>) {
        SlotAdJsonProcessor.processAdList(
            slotAds = slotAds,
            adManagerInternal = adManagerInternal,
            adLoading = adLoading,
            slotAdContainer = slotAdContainer,
            callback = object : SlotAdJsonProcessor.ProcessAdListCallback {
                override fun onDownloadAd(flightId: String) {
                    downloadingSlotAds.add(flightId)
                    isDownloadingAds = true
                }

                override fun onEnableAd(flightId: String) {
                    slotAdSelector.enableAd(flightId)
                }
            }
        )
        // Called after every sync, even when processing the list failed.
        listener.onAdSelectorInjected()
    }

    private fun saveState() {
        slotAdSelector.state?.let {
            slotAdFiles.saveState(it)
        }
    }

    /* Internal */

    internal fun updateDownloadingSlotAds(identifier: String) {
        downloadingSlotAds.remove(identifier)
        if (downloadingSlotAds.isEmpty()) {
            isDownloadingAds = false
            listener.onAllAdsComplete()
        }
    }

    /* Public */

    fun isDownloadingAds() = isDownloadingAds

    /**
     * Get the next ad for the given slot.
     *
     * @return SlotAdFlight? - null if no advert or the advert has not been loaded yet
     */
    fun nextFlightForSlot(slotName: String): SlotAdFlight? {
        // Null when the selector has no ad for this slot.
        val json = slotAdSelector.getAd(slotName)

        // do we have a slot advert for the slot?
        json?.let {
            return processAdJson(it, slotName)
        }

        return null
    }

    /**
     * Notifies the ad manager that ads from the given slot have been displayed.
     */
    fun onAdDidDisplay(flight: SlotAdFlight) {
        // notify the ad selector that the slot ad has been displayed
        slotAdSelector.adDidDisplay(flight.identifier, flight.slotName)

        // Saved only after a display. A not-displayed report is not persisted.
        saveState()
    }

    /**
     * Notifies the ad manager that an ad was not displayed.
     */
    fun onAdDidNotDisplay(flight: SlotAdFlight) {
        // notify the ad selector that the slot ad has not been displayed
        slotAdSelector.adDidNotDisplay(flight.identifier, flight.slotName)
    }

    /**
     * This method is called by the download controller for a slot ad selector
     * and when this method is called this method will set the current ad selector.
     */
    override fun onAdSelectorDownloaded(adSelector: String, etag: String?) {
        // Saved before parsing, so an unparsable selector is still written to disk with its etag.
        slotAdFiles.saveAdSelector(adSelector, etag)

        // try to parse the ad selector json
        val slotAdSelector = try {
            // A parse failure leaves the current selector in use. Only a successful parse releases
            // and replaces it.
            SlotAdSelector(adSelector, globalParameters)
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }

        // did we manage to parse the ad selector?
        slotAdSelector?.let {
            // release the current ad selector
            this.slotAdSelector.release()

            // store the ad selector
            this.slotAdSelector = it
        }

        // Applies the saved state to whichever selector is current and syncs its ad list. No
        // refresh follows.
        loadState { }
    }

    /**
     * Download the advert selector.
     */
    fun refresh() {
        // Results reach this class through onAdSelectorDownloaded, since it is set as the
        // downloader's listener.
        adSelectorDownloader.download()
    }
}
