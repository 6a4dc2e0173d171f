/*
 * Holds a value tied to an activity and clears it when that activity is destroyed. update records
 * the activity, publishes the value through a BehaviorSubject and registers a lifecycle observer
 * for it. Start and stop events set isActivityStopped and push states into observerSubject, which
 * getValidSingle waits on. Destroy calls reset, which publishes an empty Optional.
 */
package fi.selbenix.common.promise

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.BehaviorSubject
import java.util.Objects

@Suppress("DisallowOldStyleStatements")
class ProviderActivityLifecycleCurrentValueWrapper<T : Any> {
    enum class ActivityState {
        NotCreated,
        Started,
        Stopped,
    }

    private var subject: BehaviorSubject<Optional<T>> = BehaviorSubject.create()
    private val observerSubject: BehaviorSubject<ActivityState> =
        BehaviorSubject.createDefault(ActivityState.NotCreated)
    private val activityState: CurrentValueObservable<ActivityState> = CurrentValueObservable(observerSubject)
    private var isActivityStopped: Boolean = false
    private var activity: Activity? = null
    private var lifecycleObserver: LifecycleObserver? = null
    /**
     * Each access builds a new observer object, so update keeps the registered instance in
     * lifecycleObserver in order to remove it later.
     */
    private val observer: DefaultLifecycleObserver
        get() {
            return object : DefaultLifecycleObserver {
                private val self = this@ProviderActivityLifecycleCurrentValueWrapper
                override fun onDestroy(owner: LifecycleOwner) {
                    owner.lifecycle.removeObserver(this)
                    // Events from an activity that update has since replaced are ignored, so its
                    // destruction does not clear the newer value.
                    if (owner == activity) {
                        reset()
                        observerSubject.onNext(ActivityState.NotCreated)
                    }
                }

                override fun onStart(owner: LifecycleOwner) {
                    if (owner == self.activity) {
                        self.isActivityStopped = false
                        observerSubject.onNext(ActivityState.Started)
                    }
                }

                override fun onStop(owner: LifecycleOwner) {
                    if (owner == self.activity) {
                        self.isActivityStopped = true
                        observerSubject.onNext(ActivityState.Stopped)
                    }
                }
            }
        }

    /**
     * Publishes an empty Optional instead of completing, so subscribers stay attached for later
     * updates.
     */
    private fun reset() {
        subject.onNext(Optional(null))
        isActivityStopped = false
        activity = null
        lifecycleObserver = null
    }

    fun getObservable(): CurrentValueObservable<Optional<T>> {
        return CurrentValueObservable(Objects.requireNonNull(subject))
    }

    /**
     * The subject has no initial value, so this waits for the first update and afterwards emits
     * the latest value at once.
     */
    val single: Single<T>
        get() = getObservable().take(1).singleOrError().map { it.require() }

    fun getValidSingle(): Single<T> {
        return activityState.filter { it == ActivityState.Started }.flatMap { getObservable() }.take(1).singleOrError(
            ).map { it.require() }
    }

    val value: T? get() {
        val obs: Optional<T>? = getObservable().value
        val value: T? = obs?.value
        // Returns null while the activity is stopped, even though the subject still holds the
        // value.
        return value?.takeIf { !isActivityStopped }
    }

    fun last(target: (T?) -> Unit) {
        value?.let {
            target(it)
            return
        }

        // Reached when no value is stored or the activity is stopped; an error from single reaches
        // target as null.
        single.subscribeBy(
onError = { target(null) }, onSuccess = {
            target(it)
        })
    }

    fun update(activity: ComponentActivity, value: T) {
        this.activity = activity
        this.subject.onNext(Optional(value))
        lifecycleObserver?.let {
            activity.lifecycle.removeObserver(it)
        }
        observer.let {
            activity.lifecycle.addObserver(it)
            this.lifecycleObserver = it
        }
    }
}
