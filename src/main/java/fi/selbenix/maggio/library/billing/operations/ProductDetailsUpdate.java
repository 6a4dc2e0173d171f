/*
 * Asks Play Billing for the details of the given product IDs, all of one product type, and reports
 * the outcome through UpdateProductsResult. The async callback passes the response to
 * ParseProductDetails, reorders the products to match the request, and posts success or failure to
 * the UI executor. An empty ID list skips the query and calls back at once on the caller's thread.
 */
package fi.selbenix.maggio.library.billing.operations;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ProductDetailsUpdate {

    /**
     * Each request that reaches the query calls one of these two methods, on the UI executor.
     */
    public interface UpdateProductsResult {
        void productUpdateFailed();

        void productsUpdated(List<InAppBillingProduct> list);
    }

    public static void updateProductDetails(BillingClient billingClient, final String productType, final ArrayList<String> productIds, final UpdateProductsResult updateProductsResult) {
        // This short-circuit also avoids building query params from an empty product list. Here
        // the callback runs synchronously on the caller's thread, not through the UI executor.
        if (productIds.isEmpty()) {
            updateProductsResult.productsUpdated(Collections.emptyList());
            return;
        }
        Log.debug("Updating products:");
        Iterator<String> logIterator = productIds.iterator();
        while (logIterator.hasNext()) {
            Log.debug(logIterator.next());
        }
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        Iterator<String> productIdIterator = productIds.iterator();
        while (productIdIterator.hasNext()) {
            // Every product gets the same productType, so one call can query only one type.
            productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productIdIterator.next()).setProductType(productType).build());
        }
        // Throws if the product list is empty or mixes product types.
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        billingClient.queryProductDetailsAsync(params, (billingResult, queryProductDetailsResult) ->
                onProductDetailsResponse(productIds, updateProductsResult, billingResult, queryProductDetailsResult));
    }

    private static void onProductDetailsResponse(ArrayList<String> productIds, UpdateProductsResult updateProductsResult, BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
        // A null result means either a non-OK response code or a failure to convert the details.
        List<InAppBillingProduct> parseProductResult = ParseProductDetails.parseProductResult(billingResult.getResponseCode(), queryProductDetailsResult.getProductDetailsList());
        if (parseProductResult != null) {
            postSuccess(updateProductsResult, sortProducts(productIds, parseProductResult));
        } else {
            postFailure(updateProductsResult);
        }
    }

    // Orders the products to follow the order of the requested identifiers.
    private static List<InAppBillingProduct> sortProducts(List<String> productIds, List<InAppBillingProduct> list) {
        ArrayList<InAppBillingProduct> sortedProducts = new ArrayList<>();
        // Requested IDs drive the order. For example, IDs [a, b, c] with returned products [c, a]
        // give [a, c]. IDs with no returned product are left out, and a repeated ID adds its
        // product again. Returned products that were not requested are dropped.
        for (String productId : productIds) {
            for (InAppBillingProduct inAppBillingProduct : list) {
                if (productId.equals(inAppBillingProduct.getIdentifier())) {
                    sortedProducts.add(inAppBillingProduct);
                    break;
                }
            }
        }
        return sortedProducts;
    }

    private static void postSuccess(final UpdateProductsResult updateProductsResult, final List<InAppBillingProduct> list) {
        // Results are delivered on the UI executor, so listeners can update views directly.
        ExecutorPool.INSTANCE.getUiExecutor().execute(() -> updateProductsResult.productsUpdated(list));
    }

    private static void postFailure(final UpdateProductsResult updateProductsResult) {
        ExecutorPool.INSTANCE.getUiExecutor().execute(updateProductsResult::productUpdateFailed);
    }
}
