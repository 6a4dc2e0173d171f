/*
 * Drives ReviewPromptManager through its tracker: tracker.onAppLaunch counts launches, and
 * opportunityToDisplayPrompt decides whether to show the dialog on a Robolectric
 * AppCompatActivity. The config asks for 3 launches within 7 days and 30 days between prompts. So
 * two launches show nothing, the third shows the dialog and sets lastPromptDate, and a fourth
 * launch right after shows nothing new. ShadowDialog.getLatestDialog is how the test sees what, if
 * anything, was shown.
 */
package fi.selbenix.maggio.library.reviews

import android.content.Context
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import fi.selbenix.maggio.library.standalone.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The review prompt shows once enough launches fall inside the configured period, names the app
 * in its title, and then stays away for the configured number of days.
 */
@RunWith(RobolectricTestRunner::class)
class ReviewPromptManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun promptAfterEnoughRecentLaunchesThenNotAgainForTheMinimumDays() {
        // A preferences file of its own, so the tracker's launch counts and last prompt date start
        // from this test's calls alone.
        val preferences = context.getSharedPreferences("review-prompt-test", Context.MODE_PRIVATE)
        val config = ReviewPromptConfig(
            minimumDaysBetweenPrompts = 30,
            editionsIssuesRead = 100,
            appLaunches = ReviewPromptAppLaunchesConfig(times = 3, periodDays = 7),
            textConfig = ReviewPromptTextConfig("Enjoying {{appname}}?", "Rate us in the store.", "Rate", "Not now"),
        )
        val manager = ReviewPromptManager(
            config, preferences, AppDebugInfoProvider({ context }, "test-agent", null, Provider.static.userProfile),
        )
        // The theme goes on before setup() because it must be in place when the activity is
        // created and when its dialogs inflate.
        val activityController = Robolectric.buildActivity(AppCompatActivity::class.java)
        activityController.get().setTheme(R.style.Theme_Standalone)
        val activity = activityController.setup().get()

        // Two launches are one short of times = 3, so no dialog may exist yet.
        repeat(2) { manager.tracker.onAppLaunch() }
        manager.opportunityToDisplayPrompt(activity)
        assertNull(ShadowDialog.getLatestDialog())

        manager.tracker.onAppLaunch()
        manager.opportunityToDisplayPrompt(activity)
        // The cast fails if nothing was shown or if the dialog is not an appcompat AlertDialog.
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(prompt.isShowing)
        // The {{appname}} placeholder in the title is expected to become the application label,
        // read here the same way.
        val appName = context.packageManager.getApplicationLabel(context.applicationInfo).toString()
        assertEquals("Enjoying $appName?", prompt.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertNotNull(manager.tracker.lastPromptDate)
        prompt.dismiss()

        // The launch count is now past 3, but lastPromptDate is well within the 30 days.
        // assertSame proves no newer dialog took the dismissed one's place.
        manager.tracker.onAppLaunch()
        manager.opportunityToDisplayPrompt(activity)
        assertSame(prompt, ShadowDialog.getLatestDialog())
    }
}
