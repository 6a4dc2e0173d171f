package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

/** The app config's entitlements_url and entitlements_method. */
class EntitlementsEndpoint(
    val url: URL,
    val method: URLDownload.RequestMethod,
) {
    companion object {
        /**
         * A missing method means POST, the form that carries the store purchases. Throws for a
         * malformed URL or an unknown method.
         */
        fun create(entitlementsUrl: String, requestMethod: String?): EntitlementsEndpoint =
            EntitlementsEndpoint(
                url = URL(entitlementsUrl),
                method = requestMethod?.let { URLDownload.RequestMethod.fromString(it) } ?: URLDownload.RequestMethod.POST,
            )
    }
}
