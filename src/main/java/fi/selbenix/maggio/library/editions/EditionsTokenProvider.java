/*
 * Exposes the JWT held by an EntitlementsProvider through the TokenProvider interface. Both
 * methods read getJwt() afresh on each call, so nothing is cached here. A null provider or a null
 * JWT reads as having no token.
 */
package fi.selbenix.maggio.library.editions;

import fi.selbenix.common.shared.TokenProvider;
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider;

import kotlin.jvm.functions.Function1;

public final class EditionsTokenProvider implements TokenProvider {
    public static final int $stable = 8;
    private final EntitlementsProvider entitlementsProvider;

    public EditionsTokenProvider(EntitlementsProvider entitlementsProvider) {
        this.entitlementsProvider = entitlementsProvider;
    }

    @Override // fi.selbenix.common.shared.TokenProvider
    public boolean getHasToken() {
        EntitlementsProvider entitlementsProvider = this.entitlementsProvider;
        return (entitlementsProvider != null ? entitlementsProvider.getJwt() : null) != null;
    }

    @Override // fi.selbenix.common.shared.TokenProvider
    public void token(TokenProvider.RequestReason requestReason, TokenProvider.TokenRequestTrigger tokenRequestTrigger, Function1 onComplete) {
        EntitlementsProvider entitlementsProvider = this.entitlementsProvider;
        onComplete.invoke(entitlementsProvider != null ? entitlementsProvider.getJwt() : null);
    }
}
