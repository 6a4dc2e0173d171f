/*
 * Inflates a layout that holds one Compose view and fills it from the items of the app config.
 * Text items evaluate their script once when they are first composed, and button items evaluate it
 * on each tap. Both go through run, which shares one lazily created JavaScript engine that
 * onDestroyView closes.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.SettingsDevelopmentScreenConfig
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentSettingsDevelopmentScreenBinding

/**
 * The development tools of an alpha build, as the app config's settings development screen lists
 * them: a text item shows its text with what its script evaluates to, and a button item runs its
 * script when tapped and shows the result under it.
 */
internal class SettingsDevelopmentScreenFragment : Fragment() {
    /**
     * Created on the first run and shared by all items until the view is destroyed.
     */
    private var jsEngine: JavaScriptEngine? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentSettingsDevelopmentScreenBinding.inflate(inflater, container, false)
        // With no config or no items, the screen shows only its header row.
        val items = Provider.static.userProfile.appConfig?.settingsDevelopmentScreenConfig?.items.orEmpty()
        binding.composeView.setContent {
            DevelopmentScreen(items)
        }
        // The top and bottom insets become padding so the content clears the system bars; the left
        // and right padding stay as they were.
        applyEdgeToEdgeInsets { insets ->
            binding.root.setPadding(binding.root.paddingLeft, insets.top, binding.root.paddingRight, insets.bottom)
        }
        return binding.root
    }

    override fun onDestroyView() {
        // After the engine is closed, the next view creates a fresh engine on its first run.
        jsEngine?.close()
        jsEngine = null
        super.onDestroyView()
    }

    /**
     * The script's value as text; a script that fails gives the error's message instead.
     */
    private fun run(script: String): String {
        val engine = jsEngine ?: JavaScriptEngine().also { jsEngine = it }
        return try {
            // A null result gives an empty string.
            engine.evaluate(script)?.toString().orEmpty()
        } catch (e: Exception) {
            Log.warn(e)
            // An exception with no message gives an empty result.
            e.message.orEmpty()
        }
    }

    @Composable
    private fun DevelopmentScreen(items: List<SettingsDevelopmentScreenConfig.Item>) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = stringResource(R.string.ui_development_tools),
                    modifier = Modifier.weight(1f).padding(vertical = 12.dp),
                )
                // Closing pops the top fragment of the last fragment presenter.
                TextButton(onClick = { Provider.fragmentPresenter.last { it?.popFragment() } }) {
                    Text(stringResource(R.string.ui_close_button))
                }
            }
            items.forEach { item ->
                when (item) {
                    is SettingsDevelopmentScreenConfig.Item.Text -> {
                        // Evaluated once for each item when it is first composed, not on every
                        // recomposition; a different item value runs the script again.
                        val value = remember(item) { run(item.script) }
                        Text(text = item.text, modifier = Modifier.padding(top = 12.dp))
                        Text(text = value)
                    }
                    is SettingsDevelopmentScreenConfig.Item.Button -> {
                        // Stays null, so no result is shown, until the first tap; each tap runs
                        // the script again and shows the latest value.
                        val result = remember(item) { mutableStateOf<String?>(null) }
                        Button(
                            onClick = { result.value = run(item.script) },
                            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                        ) {
                            Text(item.text)
                        }
                        result.value?.let { Text(text = it) }
                    }
                }
            }
        }
    }
}
