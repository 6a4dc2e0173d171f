package fi.selbenix.maggio.library.ui.editions

import android.content.Context
import androidx.appcompat.app.AlertDialog
import fi.selbenix.maggio.library.standalone.R

/**
 * Completion runs once whether the dialog is confirmed or cancelled. Only Title info names the
 * edition in the title.
 */
internal fun showEditionOpenErrorAlert(
    context: Context,
    info: EditionOpeningInfo? = null,
    completion: (() -> Unit)? = null,
) {
    val alertDialogBuilder = AlertDialog.Builder(context)

    alertDialogBuilder.setTitle(
        when (info) {
            is EditionOpeningInfo.Title -> context.getString(
                R.string.ui_error_issue_open_error,
                info.title,
            )
            else ->
                context.getString(R.string.ui_error_generic_issue_open_error)
        }
    )
    alertDialogBuilder.setPositiveButton(context.getString(R.string.ui_ok)) { _, _ ->
        completion?.invoke()
    }
    alertDialogBuilder.setOnCancelListener {
        completion?.invoke()
    }

    alertDialogBuilder.create().show()
}
