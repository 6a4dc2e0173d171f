package fi.selbenix.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Adaptation of Android's [ProcessLifecycleOwner]. Listens for process lifecycle
 * callbacks and provides a callbacks interface for corresponding foreground & background events.
 *
 * @param callbacks The callbacks to be notified upon foreground & background events.
 * @param startListening Whether or not to start listening to lifecycle callbacks.
 */
class ApplicationLifecycle(
    private val callbacks: Callbacks? = null,
    startListening: Boolean = true,
) : LifecycleEventObserver {

    /**
     * Container for defining callbacks.
     */
    interface Callbacks {

        /**
         * Called when the application has come to the foreground.
         */
        fun onAppToForeground()

        /**
         * Called when the application has switched to the background.
         */
        fun onAppToBackground()
    }

    /**
     * Container for flow-based events.
     */
    sealed interface Event {

        /**
         * Event descriptor for when the application has come to the foreground.
         */
        data object AppToForeground : Event

        /**
         * Event descriptor for when the application has switched to the background.
         */
        data object AppToBackground : Event
    }

    /**
     * Whether or not the application is currently in the background.
     */
    var appInBackground: Boolean = false
        private set

    // region Stateflow

    private val _eventFlow = MutableSharedFlow<Event>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * A flow of events signaling transitions between foreground & background.
     */
    val eventFlow: SharedFlow<Event> = _eventFlow.asSharedFlow()

    // endregion

    // region Override

    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event
    ) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                // The flag guard makes each transition report once, however many resume or stop
                // events arrive.
                if (appInBackground) {
                    appInBackground = false

                    _eventFlow.tryEmit(Event.AppToForeground)
                    callbacks?.onAppToForeground()
                }
            }

            Lifecycle.Event.ON_STOP -> {
                if (!appInBackground) {
                    appInBackground = true

                    _eventFlow.tryEmit(Event.AppToBackground)
                    callbacks?.onAppToBackground()
                }
            }

            else -> {
                // NO-OP
            }
        }
    }

    // endregion

    // region Private

    private val processLifecycleOwner = ProcessLifecycleOwner.get()

    // endregion

    // region Public

    init {
        // Registering replays events up to the current state; with the flag still false these emit
        // nothing.
        if (startListening) {
            startListeningForApplicationLifecycleCallbacks()
        }

        val processLifecycleState = processLifecycleOwner.lifecycle.currentState
        // The starting flag comes from the live process state, so the first real transition is
        // reported correctly.
        appInBackground = processLifecycleState != Lifecycle.State.RESUMED
    }

    /**
     * Starts lifecycle callback listening.
     */
    fun startListeningForApplicationLifecycleCallbacks() {
        processLifecycleOwner.lifecycle.addObserver(this)
    }

    /**
     * Stops lifecycle callback listening.
     */
    fun stopListeningForApplicationLifecycleCallbacks() {
        processLifecycleOwner.lifecycle.removeObserver(this)
    }

    // endregion
}
