/*
 * TokenProvider decorator whose delegate can be replaced at runtime. getHasToken and token
 * requests go to whichever provider is current at the moment of the call. Each token result is
 * re-posted to the main thread through UiThreadExecutor before it reaches the caller's callback.
 */
package fi.selbenix.common;

import fi.selbenix.common.shared.TokenProvider;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class UpdatableUiTokenProvider implements TokenProvider {
    @NotNull
    private TokenProvider tokenProvider;

    public UpdatableUiTokenProvider(@NotNull TokenProvider tokenProvider) {
        tokenProvider.getClass();
        this.tokenProvider = tokenProvider;
    }

    @Override
    public boolean getHasToken() {
        return tokenProvider.getHasToken();
    }

    @NotNull
    public final TokenProvider getTokenProvider() {
        return tokenProvider;
    }

    public final void setTokenProvider(@NotNull TokenProvider tokenProvider) {
        tokenProvider.getClass();
        // Replacing the provider does not touch requests already issued; their results still
        // arrive through the wrapped callback given to the old provider.
        this.tokenProvider = tokenProvider;
    }

    @Override
    public void token(@NotNull TokenProvider.RequestReason reason, @NotNull TokenProvider.TokenRequestTrigger trigger, @NotNull Function1<? super String, Unit> callback) {
        reason.getClass();
        trigger.getClass();
        callback.getClass();
        // The callback is always posted to the main thread, even if the provider answers there. If
        // UiThreadExecutor has no handler, callback never runs.
        tokenProvider.token(reason, trigger, (String token) -> tokenOnUi(callback, token));
    }

    @NotNull
    private static final Unit tokenOnUi(Function1<? super String, Unit> function, String token) {
        // Returns Unit only to satisfy Function1; the caller's callback runs later, when the main
        // thread handles the posted task.
        UiThreadExecutor.INSTANCE.execute(() -> { function.invoke(token); });
        return Unit.INSTANCE;
    }
}
