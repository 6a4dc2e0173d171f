/*
 * Supplies ad flights for one named slot by forwarding each nextFlight call, with the slot name
 * fixed at construction, to the AdManager. The constructor checks both arguments for null. The
 * provider keeps no other state.
 */
package fi.selbenix.editions.reader.editions.ads;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;

import kotlin.jvm.internal.Intrinsics;

public final class EditionsDynamicAdProvider implements EditionsDynamicAdProviderInterface {
    public static final int $stable = 8;
    private final AdManager adManager;
    private final String slotName;

    public EditionsDynamicAdProvider(AdManager adManager, String slotName) {
        Intrinsics.checkNotNullParameter(adManager, "adManager");
        Intrinsics.checkNotNullParameter(slotName, "slotName");
        this.adManager = adManager;
        this.slotName = slotName;
    }

    @Override
    public SlotAdFlight nextFlight() {
        // Whatever the AdManager returns for this slot is passed back to the caller unchanged.
        return adManager.nextFlightForSlot(slotName);
    }
}
