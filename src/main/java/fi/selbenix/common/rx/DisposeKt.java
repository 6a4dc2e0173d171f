package fi.selbenix.common.rx;

import fi.selbenix.rxjava.disposables.Disposable;
import fi.selbenix.rxjava.internal.disposables.DisposableContainer;

public final class DisposeKt {

    /**
     * Ignore a [Disposable]
     */

    public static final void ignoreDisposable(Disposable disposable) {
    }

    /**
     * Add the [Disposable] to the [DisposableContainer]
     */

    public static final void disposeIn(Disposable disposable, DisposableContainer containerIn) {
        // From here on the container owns the disposable and disposes it with its other entries.
        containerIn.add(disposable);
    }
}
