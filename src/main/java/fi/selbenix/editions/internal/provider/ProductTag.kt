/*
 * Parses a slash-separated tag into one of two forms: a single name, which serves as both
 * organization and product, or an organization/product pair.
 */
package fi.selbenix.editions.internal.provider

internal sealed class ProductTag {
    data class Product(val name: String): ProductTag()
    data class OrgProduct(val org: String, val prod: String): ProductTag()

    val organization: String
        get() = when(this) {
            is Product -> name
            is OrgProduct -> org
        }

    val product: String
        get() = when(this) {
            is Product -> name
            is OrgProduct -> prod
        }

    companion object {
        fun from(tagString: String): ProductTag? {
            val tagComps = tagString.split("/")
            // "a" gives Product("a"). "a/b/c" gives OrgProduct("a", "c"), and the middle parts are
            // dropped.
            return tagComps.firstOrNull()?.let { org ->
                if (tagComps.size == 1) {
                    Product(org)
                } else {
                    tagComps.lastOrNull()?.let { prod ->
                        OrgProduct(org, prod)
                    }
                }
            }
        }
    }
}
