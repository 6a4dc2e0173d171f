package fi.selbenix.maggio.library.n3k

/**
 * Names that expressions can read: a reference's name is looked up with [get], and each further
 * name of its specifier in the value found.
 */
interface EvaluationNamespace {
    /**
     * The value of [name], or null when this namespace has none.
     */
    operator fun get(name: String): Any?

    /**
     * Walks a path of names, e.g. ["colors", "text"]: the first name is looked up here and each
     * next one in the value found. A step that gives null, or a value that is no namespace, ends
     * the walk with null.
     */
    @Throws(EvaluationError.EmptyName::class)
    fun value(path: List<String>): Any? {
        if (path.isEmpty()) {
            throw EvaluationError.EmptyName
        }
        var value: Any? = get(path.first())
        for (name in path.drop(1)) {
            value = value?.asNamespace()?.get(name) ?: return null
        }
        return value
    }
}

/**
 * A namespace whose names can also be set.
 */
interface EvaluationNamespaceWritable : EvaluationNamespace {
    operator fun set(name: String, value: Any?)

    /**
     * A copy whose later writes do not reach this namespace.
     */
    fun copy(): EvaluationNamespaceWritable
}
