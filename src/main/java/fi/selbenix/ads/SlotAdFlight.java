/*
 * Pairs an Ad with a slot name and flight identifier, and tracks whether the flight was used in an
 * ad view. It can be passed through a Parcel; the parcel constructor reads fields in the same
 * order writeToParcel writes them, so both must change together. invalidate asks the AdManager
 * singleton to drop the flight unless setUsedInAdView was called first.
 */
package fi.selbenix.ads;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import fi.selbenix.common.Log;

public final class SlotAdFlight implements Parcelable {
    private final Ad mAd;
    private final String mSlotName;
    private final String mIdentifier;
    /**
     * Starts false and only ever becomes true; it is also carried through parceling as one byte.
     */
    private boolean mUsedInAdView;

    public SlotAdFlight(Ad ad, String slotName, String flightIdentifier) {
        mAd = ad;
        mSlotName = slotName;
        mIdentifier = flightIdentifier;
    }

    /**
     * Read order must match writeToParcel exactly: ad, slot name, identifier, then the used flag.
     */
    public SlotAdFlight(Parcel in) {
        mAd = in.readParcelable(Ad.class.getClassLoader());
        mSlotName = in.readString();
        mIdentifier = in.readString();
        mUsedInAdView = in.readByte() != 0;
    }

    @NonNull
    public Ad getAd() {
        return mAd;
    }

    @NonNull
    public String getIdentifier() {
        return mIdentifier;
    }

    @NonNull
    public String getSlotName() {
        return mSlotName;
    }

    /**
     * Once setUsedInAdView has been called, this does nothing, so a flight shown in an ad view is
     * never invalidated.
     */
    public void invalidate() {
        // no need to invalidate flight if it was actually used
        if (!mUsedInAdView) {
            Log.debug("Invalidating flight for slot " + mSlotName + ", ad id: " + mAd.getIdentifier());
            AdManager.getInstance().invalidateSlotAdFlight(this);
        }
    }

    public void setUsedInAdView() {
        mUsedInAdView = true;
    }


    @Override
    public int describeContents() {
        // Zero because none of the written fields are file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mAd, flags);
        dest.writeString(mSlotName);
        dest.writeString(mIdentifier);
        dest.writeByte((byte) (mUsedInAdView ? 1 : 0));
    }

    public static final Parcelable.Creator<SlotAdFlight> CREATOR = new Parcelable.Creator<SlotAdFlight>() {
        @Override
        public SlotAdFlight createFromParcel(Parcel in) {
            return new SlotAdFlight(in);
        }

        @Override
        public SlotAdFlight[] newArray(int size) {
            return new SlotAdFlight[size];
        }
    };
}
