/*
 * TokenProvider wrapper that fixes its provider at construction and delegates through an
 * UpdatableUiTokenProvider, so token callbacks are delivered on the main thread. Unlike that
 * class, it offers no way to replace the provider.
 */
package fi.selbenix.common;

import fi.selbenix.common.shared.TokenProvider;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class UiThreadTokenProvider implements TokenProvider {
	private final UpdatableUiTokenProvider tokenProvider;

	public UiThreadTokenProvider(@NotNull TokenProvider tokenProvider) {
		// getClass() rejects a null provider with NullPointerException.
		tokenProvider.getClass();
		this.tokenProvider = new UpdatableUiTokenProvider(tokenProvider);
	}

	@Override
	public boolean getHasToken() {
		return this.tokenProvider.getHasToken();
	}

	@Override
	public void token(@NotNull TokenProvider.RequestReason reason, @NotNull TokenProvider.TokenRequestTrigger trigger, @NotNull Function1<? super String, Unit> callback) {
		reason.getClass();
		trigger.getClass();
		callback.getClass();
		this.tokenProvider.token(reason, trigger, callback);
	}
}
