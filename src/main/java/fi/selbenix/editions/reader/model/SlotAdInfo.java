package fi.selbenix.editions.reader.model;

import fi.selbenix.ads.SlotAdFlight;

/**
 * A slot ad to insert into an issue: its flight, and the spread index it goes to (the ad lands
 * in front of the spread that has this index before insertion).
 */
public class SlotAdInfo {
    private final SlotAdFlight mSlotAdFlight;
    private final int mSpreadIndex;

    public SlotAdInfo(SlotAdFlight slotAdFlight, int spreadIndex) {
        mSlotAdFlight = slotAdFlight;
        mSpreadIndex = spreadIndex;
    }

    public SlotAdFlight getSlotAdFlight() {
        return mSlotAdFlight;
    }

    public int getSpreadIndex() {
        return mSpreadIndex;
    }

    @Override
    public String toString() {
        return "SlotAdInfo{slotAdFlight=" + mSlotAdFlight + ", spreadIndex=" + mSpreadIndex + "}";
    }
}
