// Stand-in for the app maker's BlueConic analytics module (fi.selbenix.blueconicanalytics), which
// no registry serves: the visitor profile, kept on the device only.
package fi.selbenix.blueconicanalytics

import android.app.Activity

class BlueConicProfile private constructor() {
    val values = mutableMapOf<String, String>()

    fun setProfileValue(key: String, value: String) {
        values[key] = value
    }

    companion object {
        fun create(activity: Activity): BlueConicProfile = BlueConicProfile()
    }
}
