/*
 * Builds a fresh launch intent for LibraryActivity from whatever intent started the app, so that
 * the activity gets one normalised set of extras. A notification description is copied when it
 * arrives as a parcelable, or is otherwise rebuilt from the plain string extras. A link taken from
 * the "url" extra or the data URI takes precedence; only when there is no link are the item and
 * issue string extras copied. Last, a source tag records whether the incoming intent carried a
 * data URI.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import fi.selbenix.common.notifications.NotificationAlertDescription

const val KEY_SOURCE = "intent-source"

const val KEY_UNIVERSAL_LINK = "universal-link"

fun Context.intentWithExtras(intent: Intent?): Intent {
    val newIntent = Intent(this, LibraryActivity::class.java)
    // These two flags together start LibraryActivity in a new task and clear any activities
    // already in it.
    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

    // A null intent yields the bare launch intent, with no source tag.
    if (intent == null) {
        return newIntent
    }

    if (intent.hasExtra("notification_description")) {
        // API 33 and later use the typed lookup; older releases use the untyped one with a safe
        // cast, so a parcelable of another type is dropped.
        val description = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(
                "notification_description",
                NotificationAlertDescription::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>("notification_description")
                    as? NotificationAlertDescription
        }
        if (description != null) {
            newIntent.putExtra("notification_description", description)
        }
    } else {
        // Build the description from the plain string extras
        val extras = buildMap<String, String> {
            // getStringExtra returns null for extras that are not strings, so only string values
            // go into the map given to create.
            intent.extras?.keySet()?.forEach {
                val value = intent.getStringExtra(it)
                if (value != null) {
                    put(it, value)
                }
            }
        }
        val description = NotificationAlertDescription.create(extras)
        if (description != null) {
            newIntent.putExtra("notification_description", description)
        }
    }

    // The "url" extra wins over the data URI. When either is present, none of the item and issue
    // extras below is copied.
    val universalLink = intent.getStringExtra("url") ?: intent.data?.toString()
    if (universalLink != null) {
        newIntent.putExtra(KEY_UNIVERSAL_LINK, universalLink)
    } else {
        newIntent.putStringExtra("publisher-item-id", intent)
        newIntent.putStringExtra("external-browser-url", intent)
        newIntent.putStringExtra("tab-id", intent)
        newIntent.putStringExtra("issue-guid", intent)
        newIntent.putStringExtra("issue-title", intent)
        newIntent.putStringExtra("issue-product-tag", intent)
        newIntent.putStringExtra("issue-page", intent)
    }

    // Only the data URI decides the source, so an intent that has just a "url" extra is still
    // tagged NOTIFICATION.
    val intentSource = if (intent.data != null) {
        IntentSource.UNIVERSAL_LINK
    } else {
        IntentSource.NOTIFICATION
    }

    newIntent.putExtra(KEY_SOURCE, intentSource)

    return newIntent
}

/**
 * Copies the extra only when the source intent holds it as a string.
 */
private fun Intent.putStringExtra(key: String, intent: Intent) {
    intent.getStringExtra(key)?.let { putExtra(key, it) }
}
