package fi.selbenix.editions.reader

import java.util.UUID

/**
 * Events sent to open readers from outside (see [ExternalEventReceiver]).
 */
sealed class ExternalEvent {
    /**
     * Close the readers of these editions; null or empty closes every reader.
     */
    data class CloseEdition(val uuids: Set<UUID>?) : ExternalEvent()
}
