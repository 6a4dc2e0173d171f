/*
 * Models one crossword box as Gson reads it from short JSON keys and as it is passed between
 * Android components through a Parcel. The bounds list gives four floats for a RectF, the
 * neighbors map holds Integer values under the keys "l", "r", "u" and "d", and the flags list
 * marks where horizontal and vertical words start and end. nextNeighbor and prevNeighbor combine
 * the two: they step through the neighbor map but return null at a word boundary flag.
 * writeToParcel and Creator.createFromParcel must keep the same field order: id, bounds count and
 * values, active as an int, neighbor count and pairs, then flags.
 */
package fi.selbenix.editions.reader.crosswords;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.NoWhenBranchMatchedException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CrosswordsBoxModel implements Parcelable {
    public static final int $stable = 8;
    @SerializedName("b")
    private final ArrayList<Float> bounds;

    @SerializedName("id")
    private final String id;
    @SerializedName("n")
    private final Map<String, Integer> neighbors;
    @SerializedName("f")
    private final ArrayList<String> flags;
    @SerializedName("a")
    private final boolean active;

    /**
     * Android looks up this static field, by its exact name CREATOR, to rebuild boxes from a
     * Parcel.
     */
    public static final Parcelable.Creator<CrosswordsBoxModel> CREATOR = new Creator();

    public CrosswordsBoxModel(final String id, final ArrayList<Float> bounds, final boolean active, final Map<String, Integer> neighbors, final ArrayList<String> flags) {
        // These calls throw NullPointerException when id, bounds or neighbors is null; flags is
        // left unchecked, and the flag queries treat a null list as having no flags.
        id.getClass();
        bounds.getClass();
        neighbors.getClass();
        this.id = id;
        this.bounds = bounds;
        this.active = active;
        this.neighbors = neighbors;
        this.flags = flags;
    }

    public final int describeContents() {
        return 0;
    }

    /**
     * Returns null when the map has no "d" key, the same as the other direction getters do for
     * their own keys.
     */
    public final Integer downNeighbor() {
        return this.neighbors.get("d");
    }

    public final boolean getActive() {
        return this.active;
    }

    public final ArrayList<Float> getBounds() {
        return this.bounds;
    }

    public final ArrayList<String> getFlags() {
        return this.flags;
    }

    public final String getId() {
        return this.id;
    }

    public final Map<String, Integer> getNeighbors() {
        return this.neighbors;
    }

    /**
     * A null flags list yields false here and in the other three flag queries, so a box without
     * flags is never a word start or end.
     */
    public final boolean isHorizontalWordEnd() {
        ArrayList<String> arrayList = this.flags;
        if (arrayList != null) {
            return arrayList.contains("h_we");
        }
        return false;
    }

    public final boolean isHorizontalWordStart() {
        ArrayList<String> arrayList = this.flags;
        if (arrayList != null) {
            return arrayList.contains("h_ws");
        }
        return false;
    }

    public final boolean isVerticalWordEnd() {
        ArrayList<String> arrayList = this.flags;
        if (arrayList != null) {
            return arrayList.contains("v_we");
        }
        return false;
    }

    public final boolean isVerticalWordStart() {
        ArrayList<String> arrayList = this.flags;
        if (arrayList != null) {
            return arrayList.contains("v_ws");
        }
        return false;
    }

    public final Integer leftNeighbor() {
        return this.neighbors.get("l");
    }

    /**
     * Going vertically from a box flagged "v_we" gives null even if a "d" entry exists; otherwise
     * the "d" value is returned, which is itself null when absent.
     */
    public final Integer nextNeighbor(final CrosswordsOrientation crosswordsOrientation) {
        // A null orientation throws here, before the switch is reached.
        crosswordsOrientation.getClass();
        switch (crosswordsOrientation) {
            case VERTICAL:
                if (!isVerticalWordEnd()) {
                    return downNeighbor();
                }
                return null;
            case HORIZONTAL:
                if (!isHorizontalWordEnd()) {
                    return rightNeighbor();
                }
                return null;
            default:
                // Reached only for an orientation constant other than VERTICAL and HORIZONTAL.
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * The mirror of nextNeighbor: the start flags "v_ws" and "h_ws" stop movement up or left at
     * the first box of a word.
     */
    public final Integer prevNeighbor(final CrosswordsOrientation crosswordsOrientation) {
        crosswordsOrientation.getClass();
        switch (crosswordsOrientation) {
            case VERTICAL:
                if (!isVerticalWordStart()) {
                    return upNeighbor();
                }
                return null;
            case HORIZONTAL:
                if (!isHorizontalWordStart()) {
                    return leftNeighbor();
                }
                return null;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * The bounds are read in the RectF constructor order left, top, right, bottom, so [10, 20, 40,
     * 50] gives a rectangle from (10, 20) to (40, 50); fewer than four entries throws
     * IndexOutOfBoundsException, and any further entries are ignored.
     */
    public final RectF rect() {
        final float floatValue = this.bounds.get(0).floatValue();
        final float floatValue2 = this.bounds.get(1).floatValue();
        return new RectF(floatValue, floatValue2, this.bounds.get(2).floatValue(), this.bounds.get(3).floatValue());
    }

    public final Integer rightNeighbor() {
        return this.neighbors.get("r");
    }

    public final Integer upNeighbor() {
        return this.neighbors.get("u");
    }

    public final void writeToParcel(final Parcel parcel, final int flags) {
        parcel.getClass();
        parcel.writeString(this.id);
        final ArrayList<Float> array = this.bounds;
        // The size is written before the values so the Creator knows how many floats to read back.
        parcel.writeInt(array.size());
        final Iterator<Float> iterator = array.iterator();
        while (iterator.hasNext()) {
            parcel.writeFloat(iterator.next());
        }
        // The boolean is stored as 1 or 0, and the Creator turns any non-zero int back into true.
        parcel.writeInt(this.active ? 1 : 0);
        final Map<String, Integer> neighbors = this.neighbors;
        parcel.writeInt(neighbors.size());
        for (final Map.Entry<String, Integer> entry : neighbors.entrySet()) {
            parcel.writeString(entry.getKey());
            parcel.writeInt(entry.getValue());
        }
        // writeStringList accepts a null list and createStringArrayList returns null for it, so a
        // missing flags list stays null after the round trip.
        parcel.writeStringList(this.flags);
    }

    public static final class Creator implements Parcelable.Creator<CrosswordsBoxModel> {
        public CrosswordsBoxModel createFromParcel(final Parcel parcel) {
            parcel.getClass();
            final String id = parcel.readString();
            final int boundsCount = parcel.readInt();
            // Sizing the list to the stored count avoids growing it during the read loop.
            final ArrayList<Float> list = new ArrayList<>(boundsCount);
            int boundsIndex = 0;
            while (boundsIndex != boundsCount) {
                list.add(parcel.readFloat());
                ++boundsIndex;
            }
            final boolean active = parcel.readInt() != 0;
            final int neighborCount = parcel.readInt();
            // LinkedHashMap keeps the neighbor entries in the order they were written.
            final LinkedHashMap<String, Integer> map = new LinkedHashMap<>(neighborCount);
            int neighborIndex = 0;
            while (neighborIndex != neighborCount) {
                map.put(parcel.readString(), parcel.readInt());
                ++neighborIndex;
            }
            // The constructor argument order differs from the read order, so the local variables
            // must be matched by name, not by position.
            return new CrosswordsBoxModel(id, list, active, map, parcel.createStringArrayList());
        }
        
        public CrosswordsBoxModel[] newArray(final int size) {
            return new CrosswordsBoxModel[size];
        }
    }
}
