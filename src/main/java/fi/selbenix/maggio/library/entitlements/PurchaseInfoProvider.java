package fi.selbenix.maggio.library.entitlements;

import fi.selbenix.maggio.library.billing.SimpleIapProduct;

import java.util.Collection;

/** The configured subscription products with their purchase states, for the paywall pages. */
public interface PurchaseInfoProvider {
    Collection<SimpleIapProduct> getAllProducts();
}
