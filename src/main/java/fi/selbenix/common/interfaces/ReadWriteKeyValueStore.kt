package fi.selbenix.common.interfaces

/** String values by key. Setting null removes the key. */
interface ReadWriteKeyValueStore {
    fun get(key: String): String?

    fun set(key: String, value: String?)
}
