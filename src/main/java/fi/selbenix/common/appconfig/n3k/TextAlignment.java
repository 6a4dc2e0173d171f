/*
 * Text alignments read from the lowercase JSON names given in SerializedName, each mapped to a
 * TextSide, an Android Layout.Alignment and a justification-mode int.
 */
package fi.selbenix.common.appconfig.n3k;

import android.text.Layout;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TextAlignment {
    /**
     * SerializedName makes Gson match "left" and the other lowercase names, not the constant
     * names.
     */
    @SerializedName("left")
    LEFT,
    @SerializedName("center")
    CENTER,
    @SerializedName("right")
    RIGHT,
    @SerializedName("justified")
    JUSTIFIED;

    private static final EnumEntries<TextAlignment> entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<TextAlignment> getEntries() {
        return entries;
    }

    /**
     * JUSTIFIED reports the CENTER side here, although its layout alignment below is ALIGN_NORMAL.
     */
    public final TextSide getSide() {
        switch (this) {
            case LEFT:
                return TextSide.LEFT;
            case RIGHT:
                return TextSide.RIGHT;
            case JUSTIFIED:
            case CENTER:
            default:
                return TextSide.CENTER;
        }
    }

    /**
     * ALIGN_NORMAL and ALIGN_OPPOSITE follow the text direction, so LEFT and RIGHT here mean the
     * start and end sides rather than fixed sides. JUSTIFIED starts from the start side and gets
     * its spread from getJustificationMode.
     */
    public final Layout.Alignment getLayoutAlignment() {
        switch (this) {
            case LEFT:
            case JUSTIFIED:
                return Layout.Alignment.ALIGN_NORMAL;
            case RIGHT:
                return Layout.Alignment.ALIGN_OPPOSITE;
            case CENTER:
            default:
                return Layout.Alignment.ALIGN_CENTER;
        }
    }

    public final int getJustificationMode() {
        // Android justification modes: 1 is inter-word, 0 is none
        return (this == JUSTIFIED) ? 1 : 0;
    }
}
