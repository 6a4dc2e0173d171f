/*
 * A singleton that reads and stores in-app purchase descriptions on a UserProfile held in a static
 * field. configure must run before the gateway does anything: until then reads return null and
 * writes are silently dropped. Calling configure again replaces the profile for all later calls.
 */
package fi.selbenix.maggio.library.entitlements;

import fi.selbenix.maggio.library.UserProfile;

public final class UserProfilePurchasedProductsGateway implements PurchasedProductsGateway {
    public static final UserProfilePurchasedProductsGateway INSTANCE = new UserProfilePurchasedProductsGateway();
    public static final int $stable = 8;
    private static UserProfile userProfile;

    private UserProfilePurchasedProductsGateway() {
    }

    public final void configure(UserProfile profile) {
        userProfile = profile;
    }

    @Override // fi.selbenix.maggio.library.entitlements.PurchasedProductsGateway
    public InAppPurchaseDescriptions getPurchasedProducts() {
        // Copying the static field into a local means the null check and the call below use the
        // same profile.
        UserProfile profile = userProfile;
        if (profile != null) {
            return profile.getInAppPurchaseDescriptions();
        }
        return null;
    }

    public final boolean isConfigured() {
        return userProfile != null;
    }

    @Override // fi.selbenix.maggio.library.entitlements.PurchasedProductsGateway
    public void setPurchasedProducts(InAppPurchaseDescriptions inAppPurchaseDescriptions) {
        UserProfile profile = userProfile;
        if (profile != null) {
            profile.setInAppPurchaseDescriptions(inAppPurchaseDescriptions);
        }
    }
}
