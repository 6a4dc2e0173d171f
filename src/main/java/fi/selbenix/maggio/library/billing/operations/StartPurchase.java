/*
 * Starts the Play Billing purchase flow for one product, either as a new purchase or as a change
 * from an existing subscription identified by its purchase token. Both methods build a single
 * ProductDetailsParams, add the product's offer token when it has one, and launch the flow from
 * the given activity. They return true only when the launch response code is 0. That means the
 * flow started, not that a purchase finished; the outcome arrives later through the billing
 * client's purchase update listener.
 */
package fi.selbenix.maggio.library.billing.operations;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class StartPurchase {
    public static final int $stable = 0;
    public static final StartPurchase INSTANCE = new StartPurchase();

    private StartPurchase() {
    }

    public static final boolean startPurchase(BillingClient billingClient, Activity activity, InAppBillingProduct product) {
        BillingFlowParams.ProductDetailsParams.Builder newBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
        ProductDetails productDetails = product.productDetails;
        newBuilder.setProductDetails(productDetails);
        String subscriptionOfferToken = product.subscriptionOfferToken;
        // The offer token stays unset when the product carries none.
        if (subscriptionOfferToken != null) {
            newBuilder.setOfferToken(subscriptionOfferToken);
        }
        // Exactly one product goes into each billing flow.
        List<BillingFlowParams.ProductDetailsParams> listOf = CollectionsKt.listOf(newBuilder.build());
        BillingFlowParams.Builder newBuilder2 = BillingFlowParams.newBuilder();
        newBuilder2.setProductDetailsParamsList(listOf);
        BillingFlowParams build = newBuilder2.build();
        BillingResult launchBillingFlow = billingClient.launchBillingFlow(activity, build);
        // Every non-zero code collapses to false, and the specific code is lost to the caller.
        return launchBillingFlow.getResponseCode() == 0;
    }

    /**
     * Builds the same product params as startPurchase, then adds update params so the flow
     * replaces the subscription behind oldPurchaseToken.
     */
    public static final boolean startSubscriptionUpdate(BillingClient billingClient, Activity activity, InAppBillingProduct product, String oldPurchaseToken) {
        BillingFlowParams.Builder newBuilder = BillingFlowParams.newBuilder();
        BillingFlowParams.ProductDetailsParams.Builder newBuilder3 = BillingFlowParams.ProductDetailsParams.newBuilder();
        ProductDetails productDetails = product.productDetails;
        newBuilder3.setProductDetails(productDetails);
        String subscriptionOfferToken = product.subscriptionOfferToken;
        if (subscriptionOfferToken != null) {
            newBuilder3.setOfferToken(subscriptionOfferToken);
        }
        List<BillingFlowParams.ProductDetailsParams> listOf = CollectionsKt.listOf(newBuilder3.build());
        newBuilder.setProductDetailsParamsList(listOf);
        // Only the old token is set here; no replacement mode is chosen, so the library's default
        // applies.
        BillingFlowParams.SubscriptionUpdateParams updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldPurchaseToken)
                .build();
        newBuilder.setSubscriptionUpdateParams(updateParams);
        BillingFlowParams build = newBuilder.build();
        BillingResult launchBillingFlow = billingClient.launchBillingFlow(activity, build);
        // As in startPurchase, true only means the update flow launched.
        return launchBillingFlow.getResponseCode() == 0;
    }
}
