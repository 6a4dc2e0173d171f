package fi.selbenix.maggio.library.billing.operations

import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions

/** The answer to a query of all the user's store purchases, delivered on the UI thread. */
interface FetchAllPurchasesResult {
    fun fetchedSuccessfully(descriptions: InAppPurchaseDescriptions)
    fun fetchFailed()
}
