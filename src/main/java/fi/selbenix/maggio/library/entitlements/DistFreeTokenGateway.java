/*
 * Passes the distfree token straight to and from the UserProfile and keeps no copy of its own, so
 * a value set here is what the next getToken call returns.
 */
package fi.selbenix.maggio.library.entitlements;

import fi.selbenix.maggio.library.UserProfile;

public final class DistFreeTokenGateway implements TokenGateway {
    public static final int $stable = 8;
    private final UserProfile userProfile;

    public DistFreeTokenGateway(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    @Override // fi.selbenix.maggio.library.entitlements.TokenGateway
    public String getToken() {
        return this.userProfile.getDistfreeToken();
    }

    public final UserProfile getUserProfile() {
        return this.userProfile;
    }

    @Override // fi.selbenix.maggio.library.entitlements.TokenGateway
    public void setToken(String str) {
        this.userProfile.setDistfreeToken(str);
    }
}
