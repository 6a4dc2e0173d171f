/*
 * Holds a tab identifier and its product tags as a serializable value whose equality and hash
 * compare the tag array by content.
 */
package fi.selbenix.maggio.library.ui

import java.io.Serializable

data class SpringboardTab(
    val identifier: String,
    val productTags: Array<String>,
) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SpringboardTab

        if (identifier != other.identifier) return false
        // Arrays otherwise compare by reference, so equal tags in distinct arrays would not match.
        if (!productTags.contentEquals(other.productTags)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = identifier.hashCode()
        result = 31 * result + productTags.contentHashCode()
        return result
    }
}
