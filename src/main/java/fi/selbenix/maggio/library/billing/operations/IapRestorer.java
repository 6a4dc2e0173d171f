/*
 * Restores purchases through the PurchaseManager when the news paywall is enabled. Otherwise it
 * shows a long toast with the restore error string.
 */
package fi.selbenix.maggio.library.billing.operations;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import fi.selbenix.maggio.library.billing.PurchaseManager;
import fi.selbenix.maggio.library.standalone.R;

import kotlin.Unit;

public final class IapRestorer {
    public static final int $stable = 8;
    private final boolean isNewsPaywallEnabled;
    private final PurchaseManager purchaseManager;

    public IapRestorer(boolean isNewsPaywallEnabled, PurchaseManager purchaseManager) {
        this.isNewsPaywallEnabled = isNewsPaywallEnabled;
        this.purchaseManager = purchaseManager;
    }

    public final void restorePurchases(final Activity activity) {
        boolean isNewsPaywallEnabled = this.isNewsPaywallEnabled;
        if (isNewsPaywallEnabled) {
            PurchaseManager purchaseManager = this.purchaseManager;
            // With the paywall enabled but no manager, nothing happens and no error toast is
            // shown.
            if (purchaseManager == null) {
                return;
            }
            purchaseManager.restorePurchases();
            return;
        }
        // The same activity serves both as the toast context and as the source of the error
        // string.
        showRestoreError(activity, activity);
    }

    private static Unit showRestoreError(Activity activity, Context context) {
        Toast.makeText(context, activity.getString(R.string.ui_detail_error_restore), Toast.LENGTH_LONG).show();
        // The Unit return value is ignored here.
        return Unit.INSTANCE;
    }
}
