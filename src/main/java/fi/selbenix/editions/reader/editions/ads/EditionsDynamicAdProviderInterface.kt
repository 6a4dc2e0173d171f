package fi.selbenix.editions.reader.editions.ads

import fi.selbenix.ads.SlotAdFlight

/**
 * Hands out the flights that dynamic ad spreads show; null when there is no flight to show.
 */
interface EditionsDynamicAdProviderInterface {
    fun nextFlight(): SlotAdFlight?
}
