/*
 * Wraps a merge function that combines feed JSON with fetched merge strings by running a
 * JavaScript asset in a new Duktape engine. The duktape factory binds the feed and each merge
 * string as global objects, evaluates the asset followed by a call to its merge function, and
 * returns the stringified result as a Single. Script exceptions and empty output become
 * MergeCaller failures, and once created the engine is closed on each exit path.
 */
package fi.selbenix.maggio.library.news

import com.squareup.duktape.Duktape
import fi.selbenix.common.Log
import fi.selbenix.rxjava.Single

data class MergeCallerMerge(
    val merge: (List<String>) -> Single<String>,
) {
    companion object {
        fun duktape(data: String, asset: String): MergeCallerMerge {
            return MergeCallerMerge(
                merge = fun (strings: List<String>): Single<String> {
                    // Also true for an empty list, so having no merge strings returns the feed
                    // data unchanged without starting an engine.
                    if (strings.all { it.isEmpty() }) {
                        Log.debug("Merge URLs returned empty strings, returning original data")
                        return Single.just(data)
                    }
                    val duktape = Duktape.create()
                    val mergeDataVariableNames = strings.indices.map { i -> "mergeData$i" }
                    for ((mergeData, variableName) in strings.zip(mergeDataVariableNames)) {
                        duktape.set(variableName, JSStringProvider::class.java, object : JSStringProvider {
                            override val string = mergeData
                        })
                    }
                    duktape.set("feedInput", JSStringProvider::class.java, object : JSStringProvider {
                        override val string = data
                    })
                    // For two strings the script input is [JSON.parse(feedInput.getString()),
                    // mergeData0.getString(), mergeData1.getString()], so the feed arrives parsed
                    // while merge strings reach the script as raw text.
                    val inputExpressions = mergeDataVariableNames.map { "${it}.getString()" }
                    val inputString: String = "[JSON.parse(feedInput.getString()), ${inputExpressions.joinToString(", ")}]"

                    val script = """
                    $asset
                    var inputs = $inputString;
                    mergeOutput = JSON.stringify(merge(inputs));
            """

                    val mergeOutput: String? = try {
                        // Duktape returns the value of the last statement, here the assigned JSON
                        // string; any non-string result becomes null and is reported as a merge
                        // failure below.
                        duktape.evaluate(script) as? String
                    } catch (failure: Throwable) {
                        // This early return skips the finally block below, so close the engine here.
                        duktape.close()
                        return Single.error(MergeCaller.Failure.JSException(failure))
                    }

                    try {
                        if (mergeOutput.isNullOrEmpty()) {
                            return Single.error(MergeCaller.Failure.MergeFailure)
                        }

                        return Single.just(mergeOutput)
                    } finally {
                        duktape.close()
                    }
                },
            )
        }

        /**
         * The Kotlin property is seen by the script as a getString() method, which is what the
         * generated input expressions call.
         */
        interface JSStringProvider {
            val string: String
        }
    }
}
