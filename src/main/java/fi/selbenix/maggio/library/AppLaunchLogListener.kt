/*
 * Callback contract for reporting launch progress as numbered steps and log text.
 */
package fi.selbenix.maggio.library

interface AppLaunchLogListener {
    fun onStepCompleted(step: Int)
    fun onLogChanged(message: String)
}
