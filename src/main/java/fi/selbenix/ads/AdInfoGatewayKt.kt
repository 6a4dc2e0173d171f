/*
 * Callback bridge to the suspending adInfo lookup, for callers that do not use coroutines.
 */
@file:JvmName("AdInfoGatewayKt")

package fi.selbenix.ads

import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope

import kotlinx.coroutines.Job

/**
 * Launched in Scopes.main; the Result is turned into ResultCompat success or failure before it is
 * handed to the callback.
 */
internal fun AdInfoGateway.adInfo(identifier: String, callback: (ResultCompat<AdInfo>) -> Unit): Job = launchWithOuterScope(Scopes.main) {
    adInfo(identifier).fold(
        onSuccess = {
            callback(ResultCompat.Success(it))
        },
        onFailure = {
            callback(ResultCompat.Failure(it))
        }
    )
}
