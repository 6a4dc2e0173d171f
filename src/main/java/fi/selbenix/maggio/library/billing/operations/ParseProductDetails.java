/*
 * Converts a product details query response into InAppBillingProduct objects. A null return
 * signals failure, either from a non-zero response code or from an exception while building the
 * products.
 */
package fi.selbenix.maggio.library.billing.operations;

import com.android.billingclient.api.ProductDetails;

import fi.selbenix.common.Log;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ParseProductDetails {
    public static final int $stable = 0;
    public static final ParseProductDetails INSTANCE = new ParseProductDetails();

    private ParseProductDetails() {
    }

    public static final List<InAppBillingProduct> parseProductResult(int responseCode, List<ProductDetails> productDetailsList) {
        if (responseCode != 0) {
            // Null rather than an empty list, so callers can tell a failed query from one that
            // returned no products.
            return null;
        }
        try {
            ArrayList<InAppBillingProduct> products = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(productDetailsList, 10));
            for (ProductDetails productDetails : productDetailsList) {
                products.add(new InAppBillingProduct(productDetails));
            }
            return products;
        } catch (Exception e) {
            Log.error(e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
            return null;
        }
    }
}
