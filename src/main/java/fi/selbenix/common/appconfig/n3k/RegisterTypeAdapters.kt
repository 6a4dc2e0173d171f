package fi.selbenix.common.appconfig.n3k

import com.google.gson.GsonBuilder

/**
 * GsonSetupKt.registerTypeAdapters in the top-level form that Kotlin callers import.
 */
fun registerTypeAdapters(gsonBuilder: GsonBuilder) {
    GsonSetupKt.registerTypeAdapters(gsonBuilder)
}
