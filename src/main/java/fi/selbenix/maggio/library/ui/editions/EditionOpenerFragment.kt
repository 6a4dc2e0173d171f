/*
 * Shows a screen that opens one edition described by the EditionOpeningInfo stored in its
 * arguments. create puts that info in a Bundle. onCreateView reads it back, fetches the
 * EditionsStandalone from Provider, and hands both to an EditionOpenerFragmentController tied to
 * the view lifecycle scope. Any failure shows an error alert, and dismissing it pops the fragment.
 * A close request from the controller only sets a flag, and the pop is done in onResume.
 */
package fi.selbenix.maggio.library.ui.editions

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.common.utils.LetsKt
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionOpenerBinding
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import android.content.Context
import androidx.appcompat.app.AlertDialog

class EditionOpenerFragment : Fragment() {
    companion object {
        /**
         * Bundle key that create writes and onCreateView reads.
         */
        const val ARG_OPENING_INFO = "opening_info"

        fun create(info: EditionOpeningInfo): EditionOpenerFragment {
            val fragment = EditionOpenerFragment()
            val bundle = Bundle()
            bundle.putParcelable(ARG_OPENING_INFO, info)
            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * Assigned only after openEdition succeeds, so close cancels downloads only for a controller
     * that actually opened an edition.
     */
    private var controller: EditionOpenerFragmentController? = null

    // Set when the controller asks the view to close; the fragment closes itself on the next resume.
    private var viewShouldClose = false
    private val editionsStandalone: ProviderSingleOptionalWrapper<EditionsStandalone>
        get() = Provider.editionsStandalone

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewBinding = MFragmentEditionOpenerBinding.inflate(inflater)

        viewBinding.editionOpenerCloseButton.text = getString(R.string.ui_close_button)
        viewBinding.editionOpenerCloseButton.setOnClickListener { close() }

        // Both the opening coroutine and the viewShouldClose collection run in this scope, so they
        // end with the fragment's view.
        val outerScope = viewLifecycleOwner.lifecycleScope
        launchWithOuterScope(outerScope) {
            val arguments = arguments
            val info = arguments?.let {
                // API 33 and above use the typed lookup; older versions cast the result, so a
                // value of the wrong type also becomes null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable(ARG_OPENING_INFO, EditionOpeningInfo::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable(ARG_OPENING_INFO) as? EditionOpeningInfo
                }
            }
            val editionsStandalone = this@EditionOpenerFragment.editionsStandalone.single.valueOrNull()?.value

            // When allLetTuple gives null, the alert gets a null info and so shows the generic
            // title; the coroutine then stops with controller left null.
            val (openingInfo, standalone) = LetsKt.allLetTuple<EditionOpeningInfo, EditionsStandalone>(info, editionsStandalone) ?: run {
                showEditionOpenErrorAlert(requireContext(), null, ::close)
                return@launchWithOuterScope
            }

            val fragmentController = EditionOpenerFragmentController(requireContext(), standalone, viewBinding, outerScope)

            // Only the flag is set here, so a close that arrives while the fragment is paused
            // takes effect on the next resume.
            fragmentController.viewShouldClose
                .onEach { viewShouldClose = true }
                .launchIn(outerScope)

            // The error alert names the edition when the info is a Title; the controller is not
            // kept.
            if (!fragmentController.openEdition(openingInfo)) {
                showEditionOpenErrorAlert(requireContext(), openingInfo, ::close)
                return@launchWithOuterScope
            }

            controller = fragmentController
        }

        return viewBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Drops the reference with the view; a new view reruns the opening coroutine and builds a
        // fresh controller.
        controller = null
    }

    override fun onResume() {
        super.onResume()

        if (viewShouldClose) {
            close()
        }
    }

    private fun close() {
        // Any download is cancelled before the reference is cleared and the fragment leaves the
        // back stack.
        controller?.cancelDownload()
        controller = null
        parentFragmentManager.popBackStack()
    }
}

/**
 * Both the OK button and cancelling run completion, so the caller's close runs however the alert
 * is dismissed.
 */
internal fun showEditionOpenErrorAlert(
    context: Context,
    info: EditionOpeningInfo? = null,
    completion: (() -> Unit)? = null,
) {
    val alertDialogBuilder = AlertDialog.Builder(context)

    // EditionOpeningInfo.Title fills its title into ui_error_issue_open_error; any other info, or
    // null, uses the generic message.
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
