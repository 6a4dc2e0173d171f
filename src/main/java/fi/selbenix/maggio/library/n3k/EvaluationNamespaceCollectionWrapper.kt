/*
 * Lets expressions read a list's size through the name count; every other name gives null.
 */
package fi.selbenix.maggio.library.n3k

internal data class EvaluationNamespaceCollectionWrapper(
    val collection: List<*>,
) : EvaluationNamespace {

    override fun get(name: String): Any? {
        return when (name) {
            "count" -> collection.size
            else -> null
        }
    }
}
