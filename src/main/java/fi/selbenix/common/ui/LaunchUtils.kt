/*
 * Returns true only when the activity is not the root of its task but was started by a MAIN intent
 * with the launcher category.
 */
package fi.selbenix.common.ui

import android.app.Activity
import android.content.Intent

object LaunchUtils {
    fun isTryingToLaunchNewMainActivity(activity: Activity): Boolean {
        return !activity.isTaskRoot &&
                activity.intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                activity.intent.action != null &&
                activity.intent.action == Intent.ACTION_MAIN
    }
}
