package fi.selbenix.ads;

import java.util.List;

/**
 * Stands in until a real selector is read from disk or downloaded: it has no ads and no state, so
 * no slot gets an ad.
 */
final class PreInitSlotAdSelector implements ISlotAdSelector {
    @Override
    public void adDidDisplay(String adIdentifier, String slotName) {
    }

    @Override
    public void adDidNotDisplay(String adIdentifier, String slotName) {
    }

    @Override
    public void enableAd(String identifier) {
    }

    @Override
    public String getAd(String slot) {
        return null;
    }

    @Override
    public List<SlotAdInfo> getAdList() {
        return null;
    }

    @Override
    public String getState() {
        return null;
    }

    @Override
    public void setState(String state) {
    }

    @Override
    public void release() {
    }
}
