/*
 * Exposes a BlueConic profile to expression evaluation through the single member
 * setProfileValueOnTap. That member is a function that requires two string arguments and returns a
 * tap action, and the profile value is written only when that action runs. create returns null
 * when BlueConic analytics is unavailable, so callers must handle an absent namespace.
 */
package fi.selbenix.maggio.library.n3k

import android.app.Activity
import fi.selbenix.blueconicanalytics.BlueConicProfile
import fi.selbenix.maggio.library.Dependencies

class SDKBlueConic(
    private val blueConicProfile: BlueConicProfile,
) : EvaluationNamespace {
    companion object {
        private val isAvailable: Boolean
            get() = Dependencies.hasBlueConicAnalytics

        fun create(activity: Activity): SDKBlueConic? {
            if (!isAvailable) {
                return null
            }

            return SDKBlueConic(BlueConicProfile.create(activity))
        }
    }

    override fun get(member: String): Any? {
        when (member) {
            "setProfileValueOnTap" -> return object : AnyFunc {
                override fun run(params: List<Any?>): Any? {
                    // The count is checked before indexing, so the casts below never read past the
                    // list.
                    if (params.size != 2) {
                        throw RunError.BadNumberOfArguments(expected = 2, actual = params.size)
                    }

                    val key = params[0] as? String
                        ?: throw RunError.ParameterConversionFailure(0, params[0], String::class.toString())
                    val value = params[1] as? String
                        ?: throw RunError.ParameterConversionFailure(1, params[1], String::class.toString())
                    return setProfileValueLazy(key, value)
                }
            }

            else -> return null
        }
    }

    /**
     * Calling this has no side effect; the write happens each time the returned TapAction is
     * invoked.
     */
    private fun setProfileValueLazy(key: String, value: String): TapAction = TapAction {
        blueConicProfile.setProfileValue(key, value)
    }
}
