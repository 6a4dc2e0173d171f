/*
 * Wraps a merge step as a function from a list of strings to a Single holding the merged string,
 * and offers a factory that runs the merge in a JavaScript engine. The factory exposes the feed
 * input as feedInput and each merge string as mergeData0, mergeData1 and so on, runs the refine
 * script followed by a call to its merge function, and emits the stringified result. When every
 * merge string is empty, the feed input is emitted unchanged and no engine is started.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.rxjava.Single

data class MergeCallerMerge(
    val merge: (List<String>) -> Single<String>
) {

    companion object {

        /**
         * Strings reach the script through this interface, so scripts read each one by calling
         * getString().
         */
        interface JSStringProvider {
            fun getString(): String
        }

        fun javascriptEngine(feedInputString: String, refineScript: String): MergeCallerMerge =
            MergeCallerMerge { dataToMerge: List<String> ->

                val mergeNeeded = dataToMerge.any { item -> item.isNotEmpty() }
                // For example, ["", ""] skips the engine, but ["", "{}"] still merges, and the
                // empty string is passed to the script as one of the inputs.
                if (!mergeNeeded) {
                    Log.debug("Merge URLs returned empty strings, returning original data")
                    return@MergeCallerMerge Single.just(feedInputString)
                }

                val jsEngine = JavaScriptEngine()
                // Names follow list position, so with two items the script sees mergeData0 and
                // then mergeData1 after the feed input.
                val mergeDataObjectNames = dataToMerge.mapIndexed { index, _ -> "mergeData$index" }

                dataToMerge.zip(mergeDataObjectNames) { data, objectName ->
                    jsEngine.set(
                        objectName, JSStringProvider::class.java,
                        object : JSStringProvider {
                            private val fixedData = data
                            override fun getString(): String = fixedData
                        }
                    )
                }

                jsEngine.set(
                    "feedInput", JSStringProvider::class.java,
                    object : JSStringProvider {
                        override fun getString(): String = feedInputString
                    }
                )
                val inputItems = mergeDataObjectNames.map { objectName -> "$objectName.getString()" }

                // The feed input is parsed as JSON before merge sees it, while each merge item is
                // passed as its raw string. The refine script must define a global merge function.
                // The result of evaluate is cast to String, and any non-String result becomes
                // null.
                val wrappedJS = """
                    $refineScript
                    var inputs = [JSON.parse(feedInput.getString()), ${inputItems.joinToString(", ")}];
                    mergeOutput = JSON.stringify(merge(inputs));
            """

                // Any throwable here closes the engine and ends as JSException, so the finally
                // block below covers only the path where evaluation succeeded.
                val result: String? = try {
                    jsEngine.evaluate(wrappedJS) as? String
                } catch (e: Throwable) {
                    jsEngine.close()
                    return@MergeCallerMerge Single.error(MergeCaller.Failure.JSException(e))
                }

                try {
                    // A null or empty result, which includes a non-String result, is reported as
                    // MergeFailure rather than emitted.
                    if (result.isNullOrEmpty()) {
                        Single.error(MergeCaller.Failure.MergeFailure)
                    } else {
                        Single.just(result)
                    }
                } finally {
                    jsEngine.close()
                }
            }
    }
}
