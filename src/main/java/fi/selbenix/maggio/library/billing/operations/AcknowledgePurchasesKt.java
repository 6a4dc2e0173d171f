/*
 * Wraps Play Billing purchase acknowledgement in Single values so callers can compose them
 * reactively. acknowledgePurchase returns a lazy Single; on subscription it builds params from the
 * purchase token and sends the request, and the callback resolves the emitter only while it is not
 * disposed. acknowledgePurchases turns each purchase into one such Single and zips them into a
 * single Unit result.
 */
package fi.selbenix.maggio.library.billing.operations;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import fi.selbenix.common.rx.SingleExtensionsKt;
import fi.selbenix.rxjava.Single;
import fi.selbenix.rxjava.SingleEmitter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;

public final class AcknowledgePurchasesKt {
    public static final Single<BillingResult> acknowledgePurchase(final BillingClient billingClient, final Purchase purchase) {
        // Nothing is sent until subscription, and each new subscription sends another
        // acknowledgement request.
        Single single = Single.create(emitter -> subscribeAcknowledgePurchase(purchase, billingClient, emitter));
        return single;
    }

    private static void subscribeAcknowledgePurchase(Purchase purchase, BillingClient billingClient, final SingleEmitter emitter) {
        String purchaseToken = purchase.getPurchaseToken();
        AcknowledgePurchaseParams build = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.acknowledgePurchase(build, billingResult -> onAcknowledgePurchaseResponse(emitter, billingResult));
    }

    private static void onAcknowledgePurchaseResponse(SingleEmitter emitter, BillingResult billingResult) {
        // Response code 0 is the billing library's OK code; any other code becomes an error.
        if (billingResult.getResponseCode() == 0) {
            SingleExtensionsKt.onSuccessIfNotDisposed(emitter, billingResult);
        } else {
            // Only the numeric code is kept in the message; the rest of the BillingResult is
            // dropped.
            SingleExtensionsKt.onErrorIfNotDisposed(emitter, new Exception("response code: " + billingResult.getResponseCode()));
        }
    }

    public static final Single<Unit> acknowledgePurchases(BillingClient billingClient, List<? extends Purchase> list) {
        // Presizes the list to the input size, or to 10 if the input is not a Collection.
        ArrayList<Single<BillingResult>> requests = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
        Iterator<? extends Purchase> purchaseIterator = list.iterator();
        while (purchaseIterator.hasNext()) {
            requests.add(acknowledgePurchase(billingClient, purchaseIterator.next()));
        }
        // The per-purchase results are discarded and the zipped Single emits only Unit, so callers
        // learn that every acknowledgement succeeded but not the individual results.
        Single zip = Single.zip(requests, results -> Unit.INSTANCE);
        return zip;
    }
}
