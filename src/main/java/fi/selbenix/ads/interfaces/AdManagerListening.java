package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.AdManager;

/**
 * Registers listeners for slot ad downloads. Both calls must be made on the main thread.
 */
public interface AdManagerListening {
    void addSlotListener(AdManager.SlotListener listener);

    void removeSlotListener(AdManager.SlotListener listener);
}
