package fi.selbenix.editions

import android.content.Context
import android.content.Intent
import fi.selbenix.common.interfaces.Cancelable

/**
 * Downloads editions and opens downloaded ones in the reader.
 */
interface EditionPresenter {
    /**
     * Returns null when there is nothing to cancel (the edition is already downloaded, which is
     * reported to the listener as a failure).
     */
    fun downloadEdition(edition: Edition, progressListener: DownloadProgressListener): Cancelable?

    fun getOpenEditionIntent(edition: Edition, onIntentReady: (Intent?, OpenError?) -> Unit)

    /**
     * Opens at the given 1-based page index.
     */
    fun getOpenEditionIntent(edition: Edition, index: Int, onIntentReady: (Intent?, OpenError?) -> Unit)

    fun openEdition(edition: Edition, context: Context, onFinishedOpening: (OpenError?) -> Unit)

    fun openEdition(edition: Edition, context: Context, index: Int, onFinishedOpening: (OpenError?) -> Unit)
}
