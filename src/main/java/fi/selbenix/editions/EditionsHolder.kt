package fi.selbenix.editions

/**
 * Holds the single [Editions] instance of the process, set as the last step of its construction.
 */
internal object EditionsHolder {
    @Volatile
    var instance: Editions? = null
}
