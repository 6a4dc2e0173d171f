package fi.selbenix.maggio.library.model

/** Looks up a tab group of the app config by its name. */
interface TabGroupConfigProvider {
    fun getGroupConfig(name: String): TabGroupConfig?
}
