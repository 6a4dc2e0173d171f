/*
 * Holds the list of CrosswordsModel objects found under the "crosswords" JSON key and carries it
 * through a Parcel. The list is written as a count followed by each model's own parcel data, and
 * the Creator reads the count and then hands every element to CrosswordsModel.CREATOR. The page
 * format therefore depends on CrosswordsModel reading back exactly what its writeToParcel wrote,
 * since the elements follow one another with no separators.
 */
package fi.selbenix.editions.reader.crosswords;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;

public final class CrosswordsPageModel implements Parcelable {
    public static final int $stable = 8;
    @SerializedName("crosswords")
    private final ArrayList<CrosswordsModel> crosswords;
    public static final Parcelable.Creator<CrosswordsPageModel> CREATOR = new Creator();

    public CrosswordsPageModel(final ArrayList<CrosswordsModel> list) {
        // Throws NullPointerException for a null list, so getCrosswords never returns null.
        list.getClass();
        this.crosswords = list;
    }

    public final int describeContents() {
        return 0;
    }

    public final ArrayList<CrosswordsModel> getCrosswords() {
        return this.crosswords;
    }

    public final void writeToParcel(final Parcel parcel, final int flags) {
        parcel.getClass();
        final ArrayList<CrosswordsModel> crosswords = this.crosswords;
        parcel.writeInt(crosswords.size());
        final Iterator<CrosswordsModel> iterator = crosswords.iterator();
        while (iterator.hasNext()) {
            // The same flags value is passed down to every element.
            iterator.next().writeToParcel(parcel, flags);
        }
    }

    public static final class Creator implements Parcelable.Creator<CrosswordsPageModel> {
        public CrosswordsPageModel createFromParcel(final Parcel parcel) {
            parcel.getClass();
            final int count = parcel.readInt();
            final ArrayList<CrosswordsModel> list = new ArrayList<CrosswordsModel>(count);
            int index = 0;
            while (index != count) {
                // The loop runs exactly as many times as the count written first; each call
                // consumes one model's data from the shared parcel position.
                list.add(CrosswordsModel.CREATOR.createFromParcel(parcel));
                ++index;
            }
            return new CrosswordsPageModel(list);
        }
        
        public CrosswordsPageModel[] newArray(final int size) {
            return new CrosswordsPageModel[size];
        }
    }
}
