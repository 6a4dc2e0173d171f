/*
 * Shows a full-screen, scrollable block of selectable text with a close button, taking a
 * TextContent from the launching intent. createIntent stores the content under the "textcontent"
 * extra. onCreate reads it back with the call that fits the API level, closes the screen when the
 * extra is missing, and otherwise resolves it to a string that it passes to the composable.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.startLaunchActivityIfNeeded
import fi.selbenix.maggio.library.standalone.R

/**
 * Displays selectable text from a raw resource or a string
 */
class TextDisplayActivity : OrientationControlActivity() {
    @Composable
    private fun TextDisplayContent(
        content: String,
    ) {
        // Remembered so the scroll position survives recomposition.
        val scrollState = rememberScrollState()
        Scaffold { innerPadding ->
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(start = 8.dp, end = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                SelectionContainer {
                    Column(
                        Modifier
                            .verticalScroll(scrollState)
                            .fillMaxWidth(),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = content,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = innerPadding.calculateTopPadding() + 56.dp)
                        )
                    }
                }

                // Declared after the text inside the Box, so it draws above the scrolling content.
                Button(modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = innerPadding.calculateTopPadding() + 8.dp),
                    onClick = { finish() })
                {
                    Text(getString(R.string.ui_close_button))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called with the saved state before super.onCreate, ahead of any setup of this screen.
        startLaunchActivityIfNeeded(savedInstanceState)

        super.onCreate(savedInstanceState)

        hideActionBar()

        // The typed getParcelableExtra exists only from API 33. Older versions use the untyped
        // form with a safe cast, so an extra of the wrong type yields null.
        val content = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra("textcontent", TextContent::class.java)
        } else {
            intent.getParcelableExtra<Parcelable>("textcontent") as? TextContent
        }

        // A missing or wrongly typed extra ends the activity instead of showing an empty screen.
        if (content === null) {
            finish()
            return
        }

        setContent {
            val str = when (content) {
                is TextContent.StringResource -> Helpers.loadRawStringResource(this, content.id)
                is TextContent.RawString -> content.text
            }

            // A null result from the raw resource loader is shown as empty text.
            TextDisplayContent(str ?: "")
        }
    }

    companion object {
        /**
         * The extra key must match the one read in onCreate.
         */
        fun createIntent(context: Context, content: TextContent): Intent {
            val intent = Intent(context, TextDisplayActivity::class.java)
            intent.putExtra("textcontent", content)
            return intent
        }
    }
}
