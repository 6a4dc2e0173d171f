/*
 * Maps a Google Play BillingResult response code to a fixed set of pre-check outcomes, folding a
 * null result and any code that is not listed into FAILED.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult

/**
 * Responses coming from Google Play.
 *
 * @see BillingResponseCode
 */
enum class PurchasePreCheckResult(val value: Int) {
    OK(BillingResponseCode.OK),
    CANCELED(BillingResponseCode.USER_CANCELED),
    SERVICE_UNAVAILABLE(BillingResponseCode.SERVICE_UNAVAILABLE),
    BILLING_UNAVAILABLE(BillingResponseCode.BILLING_UNAVAILABLE),
    ITEM_UNAVAILABLE(BillingResponseCode.ITEM_UNAVAILABLE),
    DEVELOPER_ERROR(BillingResponseCode.DEVELOPER_ERROR),
    ERROR(BillingResponseCode.ERROR),
    ITEM_ALREADY_OWNED(BillingResponseCode.ITEM_ALREADY_OWNED),
    ITEM_NOT_OWNED(BillingResponseCode.ITEM_NOT_OWNED),

    // Any other Google Play responses (e.g. the SERVICE_TIMEOUT, FEATURE_NOT_SUPPORTED & SERVICE_DISCONNECTED are not supported)
    FAILED(-100);

    companion object {
        /**
         * Built once from all entries and keyed by response code, so each lookup is a single map
         * read.
         */
        private val map = PurchasePreCheckResult.values().associateBy(PurchasePreCheckResult::value)

        private fun fromInt(type: Int) = map[type] ?: FAILED

        /**
         * A response code that no entry carries, such as SERVICE_TIMEOUT, misses the map and
         * becomes FAILED, the same as a null billingResult.
         */
        fun preCheckPurchaseResult(billingResult: BillingResult?): PurchasePreCheckResult =
            if (billingResult == null) FAILED else fromInt(billingResult.responseCode)
    }
}
