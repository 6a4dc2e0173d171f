package fi.selbenix.common.networking

import android.net.Uri

/**
 * The servers' addresses that the code names. While [override] is set (the Application sets it
 * from its settings), each named address goes to that server instead, keeping its path and query.
 */
object ServerAddresses {
    @JvmStatic
    var override: String? = null

    @JvmStatic
    fun url(address: String): String {
        val server = override ?: return address
        val uri = Uri.parse(address)
        return server.trimEnd('/') + (uri.encodedPath ?: "") + (uri.encodedQuery?.let { "?$it" } ?: "")
    }
}
