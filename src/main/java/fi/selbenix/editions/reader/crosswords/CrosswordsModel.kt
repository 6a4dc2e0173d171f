/*
 * Holds one puzzle's data as read by Gson and passed through Parcel: an id, a bounds list, a
 * coordinate-space string, its boxes and an optional grid-size spec. wordForBox follows box
 * neighbours in one orientation to collect the ids that form a word, but returns only the given
 * box when the spec parses. writeToParcel and createFromParcel must keep the same field order,
 * with each list's length written before its elements.
 */
package fi.selbenix.editions.reader.crosswords

import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import fi.selbenix.common.IntSize

class CrosswordsModel(
    @field:SerializedName("id")
    val id: String,
    @field:SerializedName("bounds")
    val bounds: ArrayList<Float>,
    @field:SerializedName("coordinate_space")
    val coordinateSpace: String,
    @field:SerializedName("boxes")
    val boxes: ArrayList<CrosswordsBoxModel>,
    @field:SerializedName("sudoku")
    private val sudokuSpec: String?
) : Parcelable {

    /**
     * Parsed again on every read: splitting on "x" must give exactly two parts, each parsed as
     * Int, so "9x9" gives IntSize(9, 9), while "9" or "9x9x9" give null and "ax9" gives null
     * through the caught parse exception.
     */
    val sudoku: SudokuModel?
        get() {
            return sudokuSpec?.let {
                try {
                    @Suppress("ReturnCount")
                    it.split("x").takeIf { list ->
                        list.size == 2
                    }?.let { list ->
                        val width = list.firstOrNull()?.toInt() ?: return null
                        val height = list.lastOrNull()?.toInt() ?: return null
                        SudokuModel(IntSize(width, height))
                    }
                } catch (exception: Exception) {
                    null
                }
            }
        }

    fun rect(): RectF {
        // Reads bounds as left, top, right, bottom; a list shorter than four throws.
        return RectF(bounds[0], bounds[1], bounds[2], bounds[3])
    }

    fun wordForBox(boxIdx: Int, orientation: CrosswordsOrientation): ArrayList<String> {
        val word = ArrayList<String>()
        val box = boxes[boxIdx]
        word.add(box.id)

        // When a sudoku spec parses, the word is only the given box.
        if (sudoku == null) {
            var neighborIdx = box.nextNeighbor(orientation)
            while (neighborIdx != null) {
                val nextBox = boxes[neighborIdx]
                word.add(nextBox.id)
                neighborIdx = nextBox.nextNeighbor(orientation)
            }

            // Forward ids come first and backward ones after, so the list is not in grid order: in
            // a row A-B-C, starting from B gives B, C, A.
            neighborIdx = box.prevNeighbor(orientation)
            while (neighborIdx != null) {
                val previousBox = boxes[neighborIdx]
                word.add(previousBox.id)
                neighborIdx = previousBox.prevNeighbor(orientation)
            }
        }

        return word
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeInt(bounds.size)
        for (boundElement in bounds) {
            parcel.writeFloat(boundElement)
        }
        parcel.writeString(coordinateSpace)
        parcel.writeInt(boxes.size)
        for (box in boxes) {
            box.writeToParcel(parcel, flags)
        }
        parcel.writeString(sudokuSpec)
    }

    companion object CREATOR : Parcelable.Creator<CrosswordsModel> {
        override fun createFromParcel(parcel: Parcel): CrosswordsModel {
            val id = parcel.readString()!!
            val numberOfBoundElements = parcel.readInt()
            val bounds = ArrayList<Float>(numberOfBoundElements)
            for (i in 0 until numberOfBoundElements) {
                bounds.add(parcel.readFloat())
            }
            val coordinateSpace = parcel.readString()!!
            val numberOfBoxes = parcel.readInt()
            val boxes = ArrayList<CrosswordsBoxModel>(numberOfBoxes)
            for (i in 0 until numberOfBoxes) {
                val crosswordsBoxModel = CrosswordsBoxModel.CREATOR.createFromParcel(parcel)
                boxes.add(crosswordsBoxModel)
            }
            val sudokuModel = parcel.readString()
            return CrosswordsModel(id, bounds, coordinateSpace, boxes, sudokuModel)
        }

        override fun newArray(size: Int): Array<CrosswordsModel?> {
            return arrayOfNulls(size)
        }
    }
}
