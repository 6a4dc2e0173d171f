/*
 * Opens a reader for one edition. It takes a presentation id from the launching intent, looks up
 * its presentation info, and builds an EditionsReaderController whose Compose Reader becomes the
 * screen. The controller uses a heatmap collector from an EditionsReaderViewModel keyed by issue
 * id. If any setup step throws, the activity shows an optional error toast and finishes. It also
 * closes itself on matching external close events, and it forwards memory-trim levels to the
 * controller.
 */
package fi.selbenix.editions.reader.editions

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.editions.reader.ExternalEvent
import fi.selbenix.editions.reader.ExternalEventReceiver
import java.util.UUID
import kotlinx.coroutines.launch

public class EditionsReaderActivity : FragmentActivity() {
    private var externalEventReceiver: ExternalEventReceiver? = null
    private var controller: EditionsReaderController? = null

    private fun displayCustomErrorToast() {
        intent.getStringExtra("errorMessage")?.let { customMessage ->
            Toast.makeText(this, customMessage, Toast.LENGTH_LONG).show()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var issueGuid: UUID? = null

        try {
            // A missing id throws here, so the catch block below shows the toast and finishes.
            val id = intent.getStringExtra("MaggioReaderIssuePresentationIdentifier")
                ?: throw Exception("Issue presentation id not found")
            val presentationInfo = EditionsReader.getInstance().getPresentationInfo(id)

            // If no info is found, issueGuid stays null, so only close events with a null or empty
            // uuid list will finish this reader.
            presentationInfo?.let { info ->
                issueGuid = UUID.fromString(info.issue.guid)
                info.productTag = intent.getStringExtra("ProductTag")
            }

            val viewModel: EditionsReaderViewModel by viewModels() {
                EditionsReaderViewModel.Factory(presentationInfo?.issue?.id ?: "")
            }

            controller = EditionsReaderController(
                activity = this,
                lifecycleScope = lifecycleScope,
                presentationId = id,
                heatmapCollector = viewModel.heatmapCollector
            )
            // Reading begins only when there is no saved state, so a recreated activity does not
            // start a second session.
            if (savedInstanceState == null) {
                controller?.didBeginReading()
            }

            setContent {
                controller?.Reader()
            }
        } catch (e: Exception) {
            // The toast appears only if the intent carries an "errorMessage" extra.
            displayCustomErrorToast()
            finish()
        }

        // The receiver is subscribed even after a failed setup has already called finish.
        externalEventReceiver = ExternalEventReceiver(this)
        externalEventReceiver?.events?.subscribeBy(onNext = { externalEvent ->
            when (externalEvent) {
                is ExternalEvent.CloseEdition -> {
                    val issueGuids = externalEvent.uuids
                    // For example, uuids [A, B] close this reader only when issueGuid is A or B,
                    // while a null or empty list closes every reader.
                    if (issueGuids == null || issueGuids.isEmpty() || issueGuids.contains(issueGuid)) {
                        finish()
                    }
                }
            }
        })?.ignoreDisposable()
    }

    public override fun onDestroy() {
        super.onDestroy()
        controller?.onDestroy()
        externalEventReceiver?.onDestroy()
        externalEventReceiver = null

        // This pairs with the check on savedInstanceState, so a configuration change neither ends
        // nor restarts reading.
        if (!isChangingConfigurations) {
            controller?.didEndReading()
        }
    }

    @SuppressLint("MissingSuperCall")
    public override fun onSaveInstanceState(outState: Bundle) {
        // Intentionally saves no state.
    }

    @Suppress("DEPRECATION")
    public override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // emit is a suspend call, so it runs in a coroutine on lifecycleScope.
        lifecycleScope.launch {
            controller?.onTrimMemoryFlow?.emit(value = level)
        }
    }
}
