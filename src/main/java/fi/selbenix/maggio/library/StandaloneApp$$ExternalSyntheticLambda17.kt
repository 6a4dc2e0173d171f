/*
 * A no-argument function picked by id: 0 returns StandaloneApp.createAppValue for the captured
 * app, and any other id builds error text such as "Unexpected end of input: yet to parse 'ab'" for
 * a parser string "ab".
 */
package fi.selbenix.maggio.library

import kotlinx.datetime.internal.format.parser.PlainStringParserOperation

public class `StandaloneApp$$ExternalSyntheticLambda17`(public val captured: Any?, public val id: Int) : Function0<Any?> {
    public override fun invoke(): Any? {
        when (id) {
            0 -> return StandaloneApp.createAppValue(captured as StandaloneApp)
            else -> return "Unexpected end of input: yet to parse '${(captured as PlainStringParserOperation).string}'"
        }
    }
}
