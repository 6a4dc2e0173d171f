package fi.selbenix.maggio.library.entitlements

/** Where the store purchases sent to the entitlements endpoint are kept. */
interface PurchasedProductsGateway {
    var purchasedProducts: InAppPurchaseDescriptions?
}
