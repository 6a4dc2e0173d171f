package fi.selbenix.common.playservices

/** The app set id of this install and its scope; empty when Play services gave none. */
data class AppSetInfo(val identifier: String?, val scope: Int) {
    companion object {
        fun empty(): AppSetInfo = AppSetInfo(null, 0)
    }
}
