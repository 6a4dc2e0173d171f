/*
 * Decodes the second dot-separated segment of a JWT as URL-safe Base64 UTF-8 JSON and exposes its
 * ent array, exp time, sub claim and raw payload text. The constructor parses once and fixes all
 * four properties. A missing segment, or a decoding or JSON failure, leaves every property null
 * instead of throwing. The companion payload function repeats the decoding on any raw string and
 * returns the JSONObject or null.
 */
package fi.selbenix.maggio.library.entitlements

import android.util.Base64
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.optStringOrNull
import fi.selbenix.common.utils.Tuple4
import org.json.JSONObject
import java.util.Date
import java.util.concurrent.TimeUnit

class Jwt(val jwt: String) {

    val entitlements: List<String>?
    val expiryDate: Date?
    val sub: String?
    val payloadJson: String?

    init {
        // With fewer than two segments, such as a string with no dot, every property stays null.
        val parts = jwt.split(".")
        // entitlements, expiry date, subject and raw payload JSON
        val parsed: Tuple4<List<String>?, Date?, String?, String?> = if (parts.size < 2) {
            Tuple4(null, null, null, null)
        } else {
            try {
                val payload = String(Base64.decode(parts[1], Base64.URL_SAFE), Charsets.UTF_8)
                val payloadJson = JSONObject(payload)
                val entArray = payloadJson.optJSONArray("ent")
                val entitlements = entArray?.let { (0 until it.length()).map { index -> it.getString(index) } }
                val exp = payloadJson.optLong("exp", 0)
                // exp is in seconds, so 1700000000 becomes 1700000000000 ms; a missing, zero or
                // negative exp gives a null expiry.
                val expiryDate = if (exp > 0) Date(TimeUnit.SECONDS.toMillis(exp)) else null
                val sub = payloadJson.optStringOrNull("sub")
                Tuple4(entitlements, expiryDate, sub, payload)
            } catch (e: Exception) {
                // The undecodable segment is logged before all four values fall back to null.
                Log.warn("Invalid JWT payload: ${parts[1]}, exception: $e")
                Tuple4(null, null, null, null)
            }
        }
        val (parsedEntitlements, parsedExpiryDate, parsedSub, parsedPayloadJson) = parsed
        entitlements = parsedEntitlements
        expiryDate = parsedExpiryDate
        sub = parsedSub
        payloadJson = parsedPayloadJson
    }

    companion object {

        /**
         * Does not use the constructor's properties: it returns the decoded payload object, or
         * null when a segment is missing or decoding fails.
         */
        fun payload(jwt: String) : JSONObject? {
            val parts = jwt.split(".")
            if (parts.size < 2) {
                return null
            } else {
                return try {
                    val payload = String(Base64.decode(parts[1], Base64.URL_SAFE), Charsets.UTF_8)
                    JSONObject(payload)
                } catch (e: Exception) {
                    Log.warn(e)
                    return null
                }
            }
        }
    }
}
