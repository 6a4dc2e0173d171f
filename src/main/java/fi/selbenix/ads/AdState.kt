package fi.selbenix.ads

/**
 * One state per ad UUID: AdStates keys states by UUID, so every container holding the same UUID
 * sees the same state.
 */
enum class AdState {
    EXISTS,
    COPYING,
    DOWNLOADING,
    DELETED,
    NEW;

    companion object {
        /**
         * State can be used as an indicator if ad has valid and available data on the disk. Enum
         * state EXISTS is valid and persisted state and COPYING and DOWNLOADING are transitional
         * states that represent states when ad is being handled. Waiting for either to finish and
         * ad state change might result in state EXISTS or DELETED. State DELETED or NEW do not have
         * available data if any so DELETED and NEW are not counted as states that would be
         * available in the near future
         */
        @JvmStatic
        fun isOrWillBeAvailableOnDisk(state: AdState?): Boolean =
            state == EXISTS || state == COPYING || state == DOWNLOADING
    }
}
