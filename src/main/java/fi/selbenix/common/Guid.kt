package fi.selbenix.common

import android.os.Parcelable
import java.text.Normalizer
import java.util.UUID
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * Identifier backed by a normalized string value.
 *
 * Strings are lowercased and NFKD-normalized on creation, and two instances are considered
 * equal only if their normalized strings are equal.
 */
@Parcelize
@Serializable(with = GuidSerializer::class)
public class Guid private constructor(private val string: String) : Parcelable, java.io.Serializable {

    public companion object {
        // Guid strings must be non-empty and shorter than 1000 characters.
        private fun isValidGuidString(string: String): Boolean {
            // Length is checked before normalization, so NFKD expansion can make the stored string
            // longer than the input.
            return string.isNotEmpty() && string.length < 1000
        }

        private fun normalizedString(inputString: String): String {
            // Lowercasing before NFKD makes "ABC" and "abc" produce equal Guids.
            return Normalizer.normalize(inputString.lowercase(), Normalizer.Form.NFKD)
        }

        @JvmStatic
        public fun newGuid(stringValue: String): Guid? {
            if (!isValidGuidString(stringValue)) {
                return null
            }

            return Guid(normalizedString(stringValue))
        }
    }

    /**
     * An [UUID] approximation of the underlying string value. Returns null if the string
     * can't be converted to a UUID.
     */
    public val uuid: UUID?
        get() {
            // A string that does not parse as a UUID gives null and logs a warning through
            // tryCatch.
            return tryCatch {
                UUID.fromString(string)
            }
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Guid) {
            return false
        }

        if (string != other.string) {
            return false
        }

        return true
    }

    /**
     * Hashes the same normalized string that equals compares, so equal Guids land in the same hash
     * bucket.
     */
    override fun hashCode(): Int {
        return string.hashCode()
    }

    override fun toString(): String {
        return string
    }
}
