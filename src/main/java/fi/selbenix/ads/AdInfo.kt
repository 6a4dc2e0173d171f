/*
 * Serializable ad descriptor holding a UUID and a base URL read from the "baseURL" JSON key.
 */
package fi.selbenix.ads

import android.annotation.SuppressLint

import androidx.core.net.toUri

import fi.selbenix.common.UrlSerializer

import java.net.URL
import java.util.UUID

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SuppressLint("UnsafeOptInUsageError")
@Serializable
data class AdInfo(
    @Contextual val uuid: UUID,
    @SerialName("baseURL") @Serializable(with = UrlSerializer::class) val baseUrl: URL
) {
    val packageUrl: URL by lazy {
        baseUrl.toString().toUri()
            .buildUpon()
            .appendPath("package.zip")
            .build()
            .toString()
            .let { URL(it) }
    }
}
