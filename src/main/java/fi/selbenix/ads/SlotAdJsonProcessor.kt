/*
 * Turns ad selector output into stored ad state. processAd parses one JSON object for a state
 * string and an id, then looks the ad up through AdLoading. processAdList reconciles a list of
 * SlotAdInfo against the ads in the slot container, reports each flight to a callback, then
 * deletes stored ads missing from the list. Both log exceptions instead of throwing them.
 */
package fi.selbenix.ads

import fi.selbenix.ads.interfaces.AdLoading
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.optStringOrNull
import org.json.JSONObject
import java.io.File

internal object SlotAdJsonProcessor {

    class AdProcessingResult(
        @JvmField val state: String?,
        @JvmField val ad: Ad?,
        @JvmField val identifier: String?
    )

    @JvmStatic
    fun processAd(json: String, adLoading: AdLoading, slotAdContainer: File): AdProcessingResult {
        /**
         * Declared outside the try so the catch can still return a state that was read before a
         * later step threw.
         */
        var state: String? = null

        return try {
            val adJson = JSONObject(json)

            // getString throws when "currentState" is absent, leaving state null in the result.
            state = adJson.getString("currentState")
            val id = adJson.optStringOrNull("id")
            // The literal text "null" counts as no id, so no lookup is made.
            val ad = if (id != null && id != "null") {
                adLoading.getAd(id, slotAdContainer)
            } else {
                null
            }

            AdProcessingResult(
                state = state,
                ad = ad,
                identifier = id
            )

        } catch (e: Exception) {
            Log.warn(e)
            AdProcessingResult(
                state = state,
                ad = null,
                identifier = null
            )
        }
    }

    interface ProcessAdListCallback {
        fun onDownloadAd(flightId: String)
        fun onEnableAd(flightId: String)
    }

    @JvmStatic
    fun processAdList(
        slotAds: List<SlotAdInfo>,
        adManagerInternal: AdManagerInternal,
        adLoading: AdLoading,
        slotAdContainer: File,
        callback: ProcessAdListCallback
    ) {
        try {
            val identifiers = mutableListOf<String>()

            // A loaded ad whose UUID differs is deleted and reloaded; one with a matching UUID is
            // only enabled; an unloaded ad is loaded.
            slotAds.forEach { (uuid, flightId, url) ->
                if (adManagerInternal.hasLoadedAd(flightId, slotAdContainer)) {
                    val ad = adLoading.getAd(flightId, slotAdContainer)
                    // If getAd returns null, adUUID is null and never equals uuid, so the ad is
                    // reloaded.
                    val adUUID = ad?.uuid

                    // is the advert new?
                    if (uuid != adUUID) {
                        adManagerInternal.deleteAd(flightId, slotAdContainer)

                        // load the advert
                        adManagerInternal.loadAd(uuid, flightId, url, slotAdContainer)
                        callback.onDownloadAd(flightId)
                    } else {
                        // advert is already loaded
                        callback.onEnableAd(flightId)
                    }
                } else {
                    // load the advert
                    adManagerInternal.loadAd(uuid, flightId, url, slotAdContainer)
                    callback.onDownloadAd(flightId)
                }

                // Every listed flight is recorded, whichever branch ran, so deleteRemovedAds keeps
                // it.
                identifiers.add(flightId)
            }

            // Reached only if the loop finished; an exception midway skips deletion.
            deleteRemovedAds(adManagerInternal, slotAdContainer, identifiers)

        } catch (e: Exception) {
            Log.error(e)
        }
    }

    /**
     * For example, stored A, B, C with listed A, C deletes only B.
     */
    private fun deleteRemovedAds(adManagerInternal: AdManagerInternal, slotAdContainer: File, identifiers: List<String>) {
        val downloadedAds = adManagerInternal.getAdIdentifiers(slotAdContainer)

        downloadedAds.forEach { downloadedAd ->
            if (!identifiers.contains(downloadedAd)) {
                adManagerInternal.deleteAd(downloadedAd, slotAdContainer)
            }
        }
    }
}
