package fi.selbenix.common.rx

import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.internal.disposables.DisposableContainer

/**
 * Ignore a [Disposable]
 */
fun Disposable.ignoreDisposable() {
}

/**
 * Add the [Disposable] to the [DisposableContainer]
 */
fun Disposable.disposeIn(containerIn: DisposableContainer) {
    // From here on the container owns the disposable and disposes it with its other entries.
    containerIn.add(this)
}
