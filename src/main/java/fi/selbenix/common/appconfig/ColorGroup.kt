/*
 * Pairs a dark-theme and a light-theme color int and resolves one of them for a Context. The dark
 * value is used only when a boolean resource allows dark colors and dark mode is enabled;
 * otherwise, or with a null context, the light value is returned. Parcelling writes dark then
 * light, and the Creator reads them back in that order.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.R
import fi.selbenix.common.utils.DarkModeKt

data class ColorGroup(val dark: Int, val light: Int) : Parcelable, java.io.Serializable {

    constructor(color: Int) : this(color, color)

    fun colorForCurrentTheme(context: Context?): Int {
        context ?: return light
        if (allowDarkColors(context) && DarkModeKt.isDarkModeEnabled(context)) {

            return dark
        }
        return light
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeInt(dark)
            writeInt(light)
        }
    }

    class Creator : Parcelable.Creator<ColorGroup> {
        override fun createFromParcel(source: Parcel): ColorGroup {
            // Kotlin evaluates arguments left to right, so the first readInt becomes dark,
            // matching the order in writeToParcel.
            return ColorGroup(source.readInt(), source.readInt())
        }

        override fun newArray(size: Int): Array<ColorGroup?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ColorGroup> = Creator()

        /**
         * Null until the resource is first read; after that the cached value is returned whatever
         * context is passed.
         */
        private var allowDarkColors: Boolean? = null

        fun allowDarkColors(context: Context): Boolean {
            return allowDarkColors
                ?: context.resources.getBoolean(R.bool.richie_allow_dark_mode)
                    .also { allowDarkColors = it }
        }

        val defaultForeground = ColorGroup(Color.WHITE, Color.BLACK)
        val defaultBackground = ColorGroup(Color.BLACK, Color.WHITE)
        val transparent = ColorGroup(Color.TRANSPARENT)
    }
}
