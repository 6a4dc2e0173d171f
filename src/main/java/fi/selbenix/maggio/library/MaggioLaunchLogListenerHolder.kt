package fi.selbenix.maggio.library

/**
 * A single shared listener that forwards each launch callback to every registered listener. The
 * set drops duplicate registrations and keeps insertion order, so listeners are called in the
 * order they were added.
 */
internal object MaggioLaunchLogListenerHolder : AppLaunchLogListener {

    private val appLaunchLogListeners = mutableSetOf<AppLaunchLogListener>()

    fun addAppLaunchLogListener(listener: AppLaunchLogListener) {
        appLaunchLogListeners.add(listener)
    }

    override fun onStepCompleted(step: Int) {
        // Iterating over a copy lets a listener add or remove listeners during the callback
        // without a ConcurrentModificationException.
        appLaunchLogListeners.toSet().forEach { it.onStepCompleted(step) }
    }

    override fun onLogChanged(message: String) {
        appLaunchLogListeners.toSet().forEach { it.onLogChanged(message) }
    }

    fun removeAppLaunchLogListener(listener: AppLaunchLogListener) {
        appLaunchLogListeners.remove(listener)
    }
}
