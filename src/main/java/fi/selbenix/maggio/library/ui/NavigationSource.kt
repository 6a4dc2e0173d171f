/*
 * Describes where a navigation came from, as a sealed set of cases that can be carried in a
 * Parcel, for example inside an Intent or saved state. Each case writes its fields in
 * writeToParcel and reads them back in the same order in its CREATOR, so the two must stay in
 * step. The three singleton cases write a placeholder int and return their shared instance when
 * read. stringRepresentation maps every case to a fixed snake_case label.
 */
package fi.selbenix.maggio.library.ui

import android.os.Parcel
import android.os.Parcelable

sealed class NavigationSource : Parcelable {

    /**
     * The when is an expression over a sealed class, so it must be exhaustive: adding a subclass
     * without a branch here fails to compile.
     */
    fun stringRepresentation() = when (this) {
        is Article -> "article"
        is SectionFront -> "section_front"
        is PushNotification -> "push_notification"
        is UniversalLink -> "universal_link"
        is BackButton -> "back_button"
        is AppNavigation -> "app_navigation"
        is Editions -> "editions"
    }

    data class Article(
        val title: String?,
    ) : NavigationSource() {

        companion object {
            @Suppress("unused") @JvmField val CREATOR: Parcelable.Creator<Article> = object : Parcelable.Creator<Article> {
                // readString gives back null where writeToParcel wrote a null title, which the
                // nullable field accepts.
                override fun createFromParcel(parcel: Parcel) = Article(
                    title = parcel.readString(),
                )
                override fun newArray(size: Int) = arrayOfNulls<Article?>(size)
            }
        }

        /**
         * Zero declares that the parcel holds no file descriptors.
         */
        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(title)
        }
    }

    data class SectionFront(
        val name: String?,
    ) : NavigationSource() {

        companion object {
            @Suppress("unused") @JvmField val CREATOR: Parcelable.Creator<SectionFront> = object : Parcelable.Creator<SectionFront> {
                override fun createFromParcel(parcel: Parcel) = SectionFront(
                    name = parcel.readString(),
                )
                override fun newArray(size: Int) = arrayOfNulls<SectionFront?>(size)
            }
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
        }
    }

    data class PushNotification(
        val data: Map<String, String>,
    ) : NavigationSource() {

        companion object {
            @Suppress("unchecked_cast", "unused") @JvmField val CREATOR: Parcelable.Creator<PushNotification> = object : Parcelable.Creator<PushNotification> {
                // Reads the layout writeToParcel produced: a count, then that many key and value
                // string pairs. For {"a":"1","b":"2"} the parcel holds 2, "a", "1", "b", "2", and
                // the LinkedHashMap restores the pairs in that order.
                override fun createFromParcel(parcel: Parcel) = PushNotification(
                    data = parcel.readInt().let { size ->
                        LinkedHashMap<String?, String?>(size).apply { repeat(size) { put(parcel.readString(), parcel.readString()) } }
                    } as Map<String, String>,
                )
                override fun newArray(size: Int) = arrayOfNulls<PushNotification?>(size)
            }
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.run {
                // The size goes first so the reader knows how many pairs follow.
                writeInt(data.size)
                data.forEach {
                    writeString(it.key)
                    writeString(it.value)
                }
            }
        }
    }

    data class UniversalLink(
        val url: String?,
    ) : NavigationSource() {

        companion object {
            @Suppress("unused") @JvmField val CREATOR: Parcelable.Creator<UniversalLink> = object : Parcelable.Creator<UniversalLink> {
                override fun createFromParcel(parcel: Parcel) = UniversalLink(
                    url = parcel.readString(),
                )
                override fun newArray(size: Int) = arrayOfNulls<UniversalLink?>(size)
            }
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(url)
        }
    }

    data object BackButton : NavigationSource() {
        @Suppress("unused") @JvmField val CREATOR: Parcelable.Creator<BackButton> = object : Parcelable.Creator<BackButton> {
            // Returns the single instance so identity and equality hold after a round trip; the
            // readInt consumes the placeholder written below so the parcel position lines up for
            // whatever is read next.
            override fun createFromParcel(parcel: Parcel) = BackButton.also { parcel.readInt() }
            override fun newArray(size: Int) = arrayOfNulls<BackButton?>(size)
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Writes a placeholder so the object takes up space in the parcel, matched by the
            // readInt in its creator.
            parcel.writeInt(1)
        }
    }

    data object AppNavigation : NavigationSource() {
        @Suppress("unused") @JvmField val CREATOR: Parcelable.Creator<AppNavigation> = object : Parcelable.Creator<AppNavigation> {
            override fun createFromParcel(parcel: Parcel) = AppNavigation.also { parcel.readInt() }
            override fun newArray(size: Int) = arrayOfNulls<AppNavigation?>(size)
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }
    }

    data object Editions : NavigationSource() {
        @Suppress("unused") @JvmField val CREATOR: Parcelable.Creator<Editions> = object : Parcelable.Creator<Editions> {
            override fun createFromParcel(parcel: Parcel) = Editions.also { parcel.readInt() }
            override fun newArray(size: Int) = arrayOfNulls<Editions?>(size)
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }
    }
}
