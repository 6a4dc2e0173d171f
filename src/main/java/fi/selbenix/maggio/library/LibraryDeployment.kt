package fi.selbenix.maggio.library

import android.content.Context
import fi.selbenix.maggio.library.standalone.R

/** Settings of this deployment of the app, from its resources. */
object LibraryDeployment {
    /** The crash reporter's DSN; empty leaves crash reporting off. */
    @JvmStatic
    fun getSentryId(context: Context): String = context.getString(R.string.sentry_dsn)
}
