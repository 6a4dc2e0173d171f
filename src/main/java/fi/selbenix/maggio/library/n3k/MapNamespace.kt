package fi.selbenix.maggio.library.n3k

/**
 * A read-only namespace over a map of names.
 */
class MapNamespace(val values: Map<String, Any?>) : EvaluationNamespace {
    override fun get(name: String): Any? = values[name]

    override fun toString(): String = "MapNamespace($values)"
}

/**
 * A namespace over a map that expressions' callers fill in, such as an item's "self".
 */
class MutableMapNamespace(val values: MutableMap<String, Any>) : EvaluationNamespaceWritable {
    override fun get(name: String): Any? = values[name]

    /**
     * Setting null removes the name.
     */
    override fun set(name: String, value: Any?) {
        if (value == null) {
            values.remove(name)
        } else {
            values[name] = value
        }
    }

    /**
     * The map is copied; the values in it are shared.
     */
    override fun copy(): MutableMapNamespace = MutableMapNamespace(values.toMutableMap())

    override fun toString(): String = "MutableMapNamespace($values)"
}

/**
 * Local names laid over a namespace: a name is looked up in the local values first, then in the
 * namespace below. Writes go to the local values only.
 */
class SplitNamespace(
    val namespace: EvaluationNamespace,
    values: Map<String, Any?> = emptyMap(),
) : EvaluationNamespaceWritable {
    private val localValues: MutableMap<String, Any?> = values.toMutableMap()

    val allLocalValues: Map<String, Any?>
        get() = localValues

    override fun get(name: String): Any? =
        if (localValues.containsKey(name)) localValues[name] else namespace[name]

    override fun set(name: String, value: Any?) {
        localValues[name] = value
    }

    fun putAll(values: Map<String, Any?>) {
        localValues.putAll(values)
    }

    /**
     * Copies the local values, a writable namespace below and the MutableMapNamespace values in
     * them, so that writes to the copy, such as to its "self", leave this namespace as it is.
     */
    override fun copy(): SplitNamespace = SplitNamespace(
        (namespace as? EvaluationNamespaceWritable)?.copy() ?: namespace,
        copyMutableMap(localValues),
    )
}
