/*
 * Drives the settings page list: the adapter builds a settings view model in coroutineScope and
 * renders its items as toggle cards, button-group cards and an app version row. A refresh rebuilds
 * the model from the user profile, login state and news cache status. It runs at construction, on
 * every login state change, on each news caching status after the first, and after a storage
 * selection is applied. A new model replaces the whole list and background, while an update
 * redraws only the changed positions. Button clicks and toggle selections go to the interactor,
 * and onDestroy must be called to unregister the login listener.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.NO_POSITION
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding
import fi.selbenix.maggio.library.standalone.databinding.MViewExtraSettingsCardBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemAppVersionBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemButtonBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemToggleBinding
import fi.selbenix.maggio.library.ui.config.configureButtonStyle
import fi.selbenix.maggio.library.ui.config.configureTextButtonStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.flow.take

/**
 * Without a settingsNewsCache, refreshes treat the caching status as Inactive and the cache size
 * as 0 bytes.
 */
internal class SettingsViewController(
    val binding: MFragmentSettingsPageBinding,
    val context: Activity,
    val userProfile: UserProfile,
    private val inflater: LayoutInflater,
    private val coroutineScope: CoroutineScope,
    val settingsNewsCache: SettingsNewsCache?,
    val loginStateProvider: LoginStateProvider,
    private val interactor: SettingsPageInteractor,
) : RecyclerView.Adapter<SettingsItemHolder>() {

    /**
     * Null until the first refresh finishes; while null the list is empty and the busy view is
     * shown. Each refresh passes it back as previousViewModel, so the builder can report an update
     * instead of a new model.
     */
    var viewModel: SettingsViewModel? = null

    // The current status is read on the initial refresh, so only later changes are observed here.
    private val newsCacheListener =
        settingsNewsCache?.cachingStatus?.drop(1)?.onEach { refresh(it) }?.launchIn(coroutineScope)

    /**
     * Any login state change triggers a full refresh, whatever the new state is; onDestroy removes
     * this same instance.
     */
    private val loginStateListener = object : LoginStateProvider.Listener {
        override fun onUserLoggedInStatusChanged(state: LoginStateProvider.LoginState) = refresh()
    }

    init {
        // Runs after the field initializers above, so viewModel is still null and the busy view
        // shows; the cache collector has already started, which is why it skips the status this
        // refresh reads.
        refresh()
        loginStateProvider.addLoginStateListener(loginStateListener)
    }

    /**
     * Every card and button background uses a fixed 10dp corner radius; only the colors and stroke
     * come from the config.
     */
    private fun backgroundDrawable(config: SettingsBackgroundConfig) = createRoundBorderBackground(
        radiusDp = 10f,
        color = config.color,
        strokeWidth = config.strokeWidth,
        strokeColor = config.strokeColor,
    )

    /**
     * Maps each button kind to one interactor call; DeleteAccount also passes the profile and the
     * button's URL template, and ExternalUrl passes the activity as context.
     */
    private fun onButtonClick(button: SettingsButton) {
        when (button) {
            is SettingsButton.Asset -> interactor.openAsset(button.asset)
            is SettingsButton.Register -> interactor.register()
            is SettingsButton.SignIn -> interactor.doSignIn()
            is SettingsButton.SignOut -> interactor.doSignOut()
            is SettingsButton.AppVersion -> interactor.openLegalInformationActivity()
            is SettingsButton.DisplaySettings -> interactor.openDisplaySettings()
            is SettingsButton.ManagePrivacyPolicyConsent -> interactor.doShowPrivacyPolicy()
            is SettingsButton.ManagePushNotifications -> interactor.doShowPushNotificationSettings()
            is SettingsButton.RestorePurchases -> interactor.doRestorePurchases()
            is SettingsButton.SendDebugInfo -> interactor.doSendDebugInfo()
            is SettingsButton.ShowDebugInfo -> interactor.doShowDebugInfo()
            is SettingsButton.DeleteAccount -> interactor.doDeleteAccount(
                userProfile = userProfile,
                deleteAccountTemplate = button.urlTemplate,
            )
            is SettingsButton.DeleteNewsCache -> interactor.deleteNewsCache()
            is SettingsButton.CancelNewsDownload -> interactor.cancelNewsDownload()
            is SettingsButton.StartOfflineNewsDownload -> interactor.startOfflineNewsDownload()
            is SettingsButton.OpenDevelopmentScreen -> interactor.openSettingsDevelopmentScreen()
            is SettingsButton.ExternalUrl -> interactor.openExternalUrl(button.url, context)
        }
    }

    /**
     * Index 0 selects internal storage and 1 external; any other index is ignored. The refresh
     * runs from the interactor's callback rather than right away.
     */
    private fun onStorageSelection(selectedIndex: Int) {
        when (selectedIndex) {
            0 -> interactor.setStorageLocation(userProfile, StorageOption.INTERNAL) { refresh() }
            1 -> interactor.setStorageLocation(userProfile, StorageOption.EXTERNAL) { refresh() }
        }
    }

    /**
     * Called with no status from init, the login listener and storage selection, and with the new
     * status from the cache flow.
     */
    private fun refresh(cachingStatus: SettingsNewsCache.CachingStatus? = null) {
        // The busy view replaces the list only before the first model exists; later refreshes keep
        // the current list visible while rebuilding.
        if (viewModel == null) {
            binding.settingsBusyView.visibility = View.VISIBLE
            binding.settingsRecyclerView.visibility = View.GONE
        }
        launchWithOuterScope(coroutineScope) {
            // True for every value except Inactive, null included, so refreshes not driven by the
            // cache flow pass true.
            val showProgress = cachingStatus !is SettingsNewsCache.CachingStatus.Inactive
            // An explicit status wins; otherwise the first value of the cache flow is awaited, and
            // with no cache the status is Inactive.
            val status = cachingStatus ?: settingsNewsCache?.cachingStatus?.take(1)?.single() ?: SettingsNewsCache.CachingStatus.Inactive
            val viewModelResult = createSettingsViewModel(
                context = context,
                userProfile = userProfile,
                loginStateProvider = loginStateProvider,
                isOfflineNewsDownloadEnabled = showProgress,
                newsDownloadingStatus = status,
                cacheSizeInBytes = settingsNewsCache?.cacheSize ?: 0L,
                previousViewModel = viewModel,
            )
            viewModel = viewModelResult.viewModel
            binding.settingsBusyView.visibility = View.GONE
            binding.settingsRecyclerView.visibility = View.VISIBLE
            // New may carry a themed page background and replaces all rows; Updated lists only the
            // changed positions, so for indexes 2 and 5 just those two rows are redrawn.
            when (viewModelResult) {
                is SettingsViewModelResult.New -> {
                    viewModelResult.viewModel.backgroundColor?.let {
                        binding.root.setBackgroundColor(it.colorForCurrentTheme(context))
                    }
                    notifyDataSetChanged()
                }
                is SettingsViewModelResult.Updated -> {
                    viewModelResult.updatedIndexes.forEach {
                        notifyItemChanged(it.toInt())
                    }
                }
            }
        }
    }

    /**
     * Applies the shared rounded background to a button together with the config's font, text
     * color and caps setting.
     */
    fun configureSettingsButtonStyle(button: Button, config: ButtonUiConfig) =
        button.configureButtonStyle(
            typeface = config.font.typeface,
            textSize = config.font.size,
            textColor = config.textColor,
            backgroundDrawable = backgroundDrawable(config.background),
            allCaps = config.isAllCaps,
        )

    /**
     * Zero until the first model is built, so nothing is bound while the busy view shows.
     */
    override fun getItemCount(): Int = viewModel?.items?.size ?: 0

    // Button groups encode their button count on top of the item type ordinal.
    override fun getItemViewType(position: Int): Int =
        when (val item = viewModel?.items?.get(position)) {
            is SettingsViewModelItem.ButtonGroup -> item.itemType.ordinal + item.items.size
            else -> item?.itemType?.ordinal ?: NO_POSITION
        }

    override fun onBindViewHolder(holder: SettingsItemHolder, position: Int) {
        // Copied to a local so it can be smart-cast to non-null for the rest of the bind.
        val viewModel = this.viewModel
        if (viewModel == null) {
            Log.warn { "No view model available" }
            return
        }
        // A missing model or position is logged and leaves the holder unchanged instead of
        // throwing.
        val item = viewModel.items.getOrNull(position)
        if (item == null) {
            Log.warn { "No view model item found for position: $position, view model: $viewModel" }
            return
        }
        val defaults = viewModel.uiDefaults
        when (item) {
            is SettingsViewModelItem.Toggle -> {
                defaults.cardBackground?.let {
                    holder.itemView.background = backgroundDrawable(it)
                }
                // The holder class follows from the view type, so a toggle item is always bound to
                // a holder created for toggles.
                holder as SettingsItemHolder.Toggle
                holder.binding.settingsItemToggleDescription.text = item.description
                holder.binding.settingsItemToggleToggle.setToggleButtons(item.toggleStrings)
                // The listener is replaced on every bind, so a recycled toggle reports to this
                // item's toggle type.
                holder.binding.settingsItemToggleToggle.setSelectionListener {
                    when (item.toggleType) {
                        ToggleType.STORAGE_SELECTION -> onStorageSelection(it)
                    }
                }
                holder.binding.settingsItemToggleToggle.setSelected(item.selectedIndex)
                val title = holder.binding.settingsItemToggleTitle
                title.text = item.title
                // Title font and color come only from page defaults; the item's own config styles
                // just the toggle control.
                defaults.titleFont?.let { font ->
                    title.typeface = font.typeface
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, font.size)
                }
                defaults.titleColor?.toInt()?.let { color ->
                    title.setTextColor(color)
                }
                item.uiConfig?.let { config ->
                    config.toggleFont?.let { font ->
                        holder.binding.settingsItemToggleToggle.setTypeFace(font.typeface, font.size)
                    }
                    config.toggleSelectionColor?.let { color ->
                        holder.binding.settingsItemToggleToggle.setSelectedIndicatorColor(color.toInt())
                    }
                }
            }
            is SettingsViewModelItem.ButtonGroup -> {
                defaults.cardBackground?.let {
                    holder.itemView.background = backgroundDrawable(it)
                }
                holder as SettingsItemHolder.ButtonGroup
                // Visibility is set on both branches because holders are recycled; a holder reused
                // for an untitled group must hide the title again. The item's uiConfig, when
                // present, replaces the defaults for title styling.
                item.title?.let { title ->
                    holder.binding.extraSettingsTitle.apply {
                        text = title
                        visibility = View.VISIBLE
                        (item.uiConfig ?: defaults).titleFont?.let { font ->
                            typeface = font.typeface
                            setTextSize(TypedValue.COMPLEX_UNIT_SP, font.size)
                        }
                        (item.uiConfig ?: defaults).titleColor?.let {
                            setTextColor(it.toInt())
                        }
                    }
                } ?: run {
                    holder.binding.extraSettingsTitle.visibility = View.GONE
                }
                // holder.items has one binding per sub-item because the view type encodes the
                // button count, so a holder created for this type has exactly as many rows as the
                // group.
                item.items.forEachIndexed { index, subItem ->
                    val itemBinding = holder.items[index]
                    // Each branch resets the other branch's views, since a row can switch between
                    // a button and a progress bar across refreshes.
                    when (subItem) {
                        is SettingsButton -> {
                            itemBinding.button.text = subItem.title
                            itemBinding.button.setOnClickListener {
                                onButtonClick(subItem)
                            }
                            itemBinding.button.isEnabled = subItem.isEnabled
                            subItem.uiConfig?.let {
                                configureSettingsButtonStyle(itemBinding.button, it)
                            }
                            itemBinding.button.visibility = View.VISIBLE
                            itemBinding.progressContainer.visibility = View.GONE
                            // Drops any cancel listener left from an earlier progress state of
                            // this row.
                            itemBinding.cancelButton.setOnClickListener(null)
                        }
                        is SettingsButtonProgress -> {
                            itemBinding.button.visibility = View.GONE
                            itemBinding.progressContainer.visibility = View.VISIBLE
                            itemBinding.progressBar.progress = subItem.progress
                            itemBinding.cancelButton.text = subItem.cancelButton.title
                            itemBinding.cancelButton.setOnClickListener {
                                onButtonClick(subItem.cancelButton)
                            }
                            subItem.cancelButton.uiConfig?.let {
                                itemBinding.cancelButton.configureTextButtonStyle(it)
                            }
                            itemBinding.cancelButton.isEnabled = subItem.cancelButton.isEnabled
                        }
                    }
                }
                // Reset both ways for the same recycling reason as the title.
                item.description?.let {
                    holder.binding.settingsItemGroupDescription.text = it
                    holder.binding.settingsItemGroupDescription.visibility = View.VISIBLE
                } ?: run {
                    holder.binding.settingsItemGroupDescription.visibility = View.GONE
                }
            }
            is SettingsViewModelItem.AppVersion -> {
                // Clears the background so the version row is drawn without a card; tapping the
                // text sends item.button through onButtonClick.
                holder.itemView.background = null
                holder as SettingsItemHolder.AppVersion
                holder.binding.appVersionTextView.text = item.text
                holder.binding.appVersionTextView.setOnClickListener {
                    onButtonClick(item.button)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsItemHolder {
        // Ordinals that match a plain item type are tried first; any other value is decoded as a
        // button group below.
        val type = SettingsItemType.values().getOrNull(viewType)
        when (type) {
            SettingsItemType.TOGGLE -> {
                return SettingsItemHolder.Toggle(SettingsItemToggleBinding.inflate(inflater, parent, false))
            }
            SettingsItemType.APP_VERSION -> {
                return SettingsItemHolder.AppVersion(SettingsItemAppVersionBinding.inflate(inflater, parent, false))
            }
            else -> {}
        }
        // A group's type is the BUTTON_GROUP ordinal plus its size, so subtracting gives the
        // count: with the ordinal at k, a three-button group arrives as k+3 and gets three button
        // rows. A group with no buttons, or NO_POSITION, is not above the ordinal and ends in the
        // error.
        if (viewType > SettingsItemType.BUTTON_GROUP.ordinal) {
            val extraSettingsRow = MViewExtraSettingsCardBinding.inflate(inflater, parent, false)
            val numButtons = viewType - SettingsItemType.BUTTON_GROUP.ordinal
            val itemBindings = mutableListOf<SettingsItemButtonBinding>()
            for (i in 0 until numButtons) {
                // Inflated with the container as parent for layout params but not attached, then
                // added by addView, with each binding kept for onBindViewHolder.
                val button = SettingsItemButtonBinding.inflate(
                    inflater,
                    extraSettingsRow.extraSettingsButtonContainer,
                    false,
                )
                itemBindings.add(button)
                extraSettingsRow.extraSettingsButtonContainer.addView(button.root)
            }
            return SettingsItemHolder.ButtonGroup(extraSettingsRow, itemBindings)
        }
        error("unknown item type or no buttons in group: $viewType")
    }

    /**
     * Only unregisters the login listener; the news cache collector stops only when coroutineScope
     * ends.
     */
    fun onDestroy() {
        loginStateProvider.removeLoginStateListener(loginStateListener)
    }
}
