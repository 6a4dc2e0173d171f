/*
 * KeepAliveDisposable keeps a strong reference until it is disposed. WrappingObserver forwards
 * each event unchanged, but on subscribe it passes downstream a composite that also holds
 * keepAlive. The object therefore stays reachable while that disposable is held, and disposing the
 * composite releases it along with the upstream subscription.
 */
package fi.selbenix.common.rx

import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.disposables.Disposable

// Holds a strong reference to keepAlive until disposed.
data class KeepAliveDisposable(private var keepAlive: Any?) : Disposable {
    override fun dispose() {
        keepAlive = null
    }

    override fun isDisposed(): Boolean {
        // Disposal state comes from the reference itself, so an instance built with null is
        // already disposed.
        return keepAlive == null
    }

    data class WrappingObserver<T : Any>(val wrapped: Observer<T>, val keepAlive: Any) : Observer<T> {
        override fun onComplete() {
            wrapped.onComplete()
        }

        override fun onError(e: Throwable) {
            wrapped.onError(e)
        }

        override fun onNext(t: T) {
            wrapped.onNext(t)
        }

        override fun onSubscribe(d: Disposable) {
            wrapped.onSubscribe(
                CompositeDisposable().also { composite ->
                    composite.add(d)
                    composite.add(KeepAliveDisposable(keepAlive))
                }
            )
        }
    }
}
