package fi.selbenix.maggio.library

/**
 * The launch steps that the launch screen's progress bar counts, in the order the start completes
 * them; [value] is the bar's position once the step is done.
 */
enum class LaunchCompletedSteps(val value: Int) {
    INIT_APP(1),
    REFRESH_ENTITLEMENTS(2),
    GET_FIREBASE_ID(3),
    GET_USER_TOKEN(4),
    APP_READY_TO_LAUNCH(5),

}
