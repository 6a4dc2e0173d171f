/*
 * Sealed RecyclerView view holders, one subclass for each kind of settings row layout. Each
 * subclass wraps a generated view binding and passes that binding's root view to
 * RecyclerView.ViewHolder.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.maggio.library.standalone.databinding.MViewExtraSettingsCardBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemAppVersionBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemButtonBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemToggleBinding

internal sealed class SettingsItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    class AppVersion(val binding: SettingsItemAppVersionBinding) :
        SettingsItemHolder(binding.root)

    class Toggle(val binding: SettingsItemToggleBinding) : SettingsItemHolder(binding.root)
    /**
     * Holds one card binding plus the bindings of the button rows placed inside it, in the order
     * the caller built the list.
     */
    class ButtonGroup(
            val binding: MViewExtraSettingsCardBinding,
            val items: List<SettingsItemButtonBinding>
    ) : SettingsItemHolder(binding.root)
}
