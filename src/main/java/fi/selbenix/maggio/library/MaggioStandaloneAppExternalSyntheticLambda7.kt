/*
 * Supplies a log message whose text comes from an app handler each time message() is called.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Log

class `MaggioStandaloneApp$$ExternalSyntheticLambda7` : Log.LogMessage {

    override fun message(): String {
        return MaggioStandaloneApp.`$r8$lambda$slRweFkR3jIM4X2jat8p7iXjPHI`()
    }
}
