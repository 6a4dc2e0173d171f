package fi.selbenix.editions.reader.crosswords

import android.content.Context
import fi.selbenix.common.utils.legacyPreferences

/**
 * This class tracks how many times the user has seen the puzzle view highlighting box.
 * The highlight is shown until more than 10 reminders have been counted.
 */
class PuzzleViewHighlightCoordinator(
    private val view: PuzzleView,
    private val context: Context
) {

    /**
     * Flashes the puzzle view and increments the interactive reminder count
     */
    fun opportunityToHighlight() {
        val preferences = legacyPreferences(context)

        // Once the user has interacted, the view never flashes again.
        if (preferences.getBoolean("fi.selbenix.puzzles.user_has_interacted", false)) {
            return
        }

        val numInteractiveReminders = preferences.getInt("fi.selbenix.puzzles.num_interactive_reminders", 0)
        // Counts 0 to 10 still flash and increment, so at most 11 sessions are counted.
        if (numInteractiveReminders > 10) {
            return
        }

        // count at most one reminder per app session
        if (!hintShownInSession) {
            val editor = preferences.edit()
            editor.putInt("fi.selbenix.puzzles.num_interactive_reminders", numInteractiveReminders + 1)
            editor.apply()
        }

        // Later calls in the same session still flash but are not counted.
        hintShownInSession = true
        view.flash()
    }

    /**
     * Sets a boolean to true in the application preferences so the view is not flashed any more.
     */
    fun userHasInteractedWithPuzzles() {
        val preferences = legacyPreferences(context)
        val editor = preferences.edit()
        editor.putBoolean("fi.selbenix.puzzles.user_has_interacted", true)
        editor.apply()
    }

    companion object {
        /**
         * Lives in the companion object, so one flag is shared by all instances for the life of
         * the process.
         */
        private var hintShownInSession: Boolean = false
    }
}
