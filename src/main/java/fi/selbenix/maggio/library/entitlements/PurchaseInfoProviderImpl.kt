/*
 * Lists each known subscription product with a purchase state. A product is PURCHASED when the
 * gateway's purchased subscriptions contain a matching productId and UNKNOWN otherwise. Single
 * purchases are not checked.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.io.model.IapProducts

class PurchaseInfoProviderImpl(
        private val purchasedProductsGateway: PurchasedProductsGateway,
        private val iapProducts: IapProducts) : PurchaseInfoProvider {

    override fun getAllProducts(): Collection<SimpleIapProduct> {
        // A null product list gives an empty list, and a null purchased record marks every product
        // UNKNOWN.
        return iapProducts.subscriptionProducts?.map {
            if (purchasedProductsGateway.purchasedProducts?.subscriptions?.any { productId ->
                        productId.productId == it.identifier
                    } == true)
                SimpleIapProduct(it.identifier, SimpleIapProduct.State.PURCHASED)
            else
                SimpleIapProduct(it.identifier, SimpleIapProduct.State.UNKNOWN)
        } ?: listOf()
    }
}
