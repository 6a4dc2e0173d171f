/*
 * Runs the automatic purchase restore at most once per instance. The first call sets both flags
 * and asks the PurchaseManager to restore, and later calls return at once. This class never clears
 * the restoring flag, so other code must reset it through the setter.
 */
package fi.selbenix.maggio.library.billing.operations;

import fi.selbenix.maggio.library.billing.PurchaseManager;

public final class AutomaticIapRestorer {
    public static final int $stable = 8;
    /**
     * Once true, it never becomes false again, so every later restorePaywallPurchases call returns
     * early.
     */
    private boolean automaticPaywallPurchasesRestorePerformed;
    private boolean restoringPaywallPurchasesAutomatically;

    public final boolean getRestoringPaywallPurchasesAutomatically() {
        return this.restoringPaywallPurchasesAutomatically;
    }

    public final void setRestoringPaywallPurchasesAutomatically(boolean restoringPaywallPurchasesAutomatically) {
        this.restoringPaywallPurchasesAutomatically = restoringPaywallPurchasesAutomatically;
    }

    public final void restorePaywallPurchases(PurchaseManager purchaseManager) {
        if (this.automaticPaywallPurchasesRestorePerformed) {
            return;
        }
        // The flags are set before calling restorePurchases, so the restore already counts as done
        // and in progress when that call starts.
        this.automaticPaywallPurchasesRestorePerformed = true;
        this.restoringPaywallPurchasesAutomatically = true;
        purchaseManager.restorePurchases();
    }
}
