/*
 * Adapts the callback-based TokenProvider.token into a Single that emits the delivered token
 * wrapped in Optional.
 */
package fi.selbenix.common.extensions;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Optional;
import fi.selbenix.common.shared.TokenProvider;
import fi.selbenix.rxjava.Single;
import fi.selbenix.rxjava.schedulers.Schedulers;

import kotlin.Unit;

public final class TokenProviderKt {

    public static Single<Optional<String>> token(TokenProvider tokenProvider, TokenProvider.RequestReason reason, TokenProvider.TokenRequestTrigger tokenRequestTrigger) {
        return Single.<Optional<String>>create(emitter -> {
                // The Single emits only when the provider invokes this callback, so a provider
                // that never calls back leaves it pending. subscribeOn starts the request on the
                // UI executor.
                tokenProvider.token(reason, tokenRequestTrigger, token -> {
                    emitter.onSuccess(new Optional<>(token));
                    return Unit.INSTANCE;
                });
            })
            .subscribeOn(Schedulers.from(ExecutorPool.INSTANCE.getUiExecutor()));
    }
}
