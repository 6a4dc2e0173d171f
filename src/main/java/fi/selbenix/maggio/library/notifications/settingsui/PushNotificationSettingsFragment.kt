/*
 * Shows the push notification settings screen, made of a master switch and a non-scrolling list of
 * topic switches. onCreate builds an interactor from the user profile and push config and
 * registers itself as its listener. If no config is available, the interactor stays uninitialized,
 * and the master switch handler and onStart skip it. Each view model, from onStart or from the
 * interactor after a toggle, rebinds the master switch, the description and a new topic adapter.
 * Tapping the dark background or the close button asks the navigation coordinator to close the
 * screen.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.ui.applyEdgeToEdgeInsets

class PushNotificationSettingsFragment : Fragment(), PushNotificationSettingsInteractor.Listener {

  private lateinit var interactor: PushNotificationSettingsInteractor

  private val notificationsManager = Provider.static.notificationsManager
  private val userProfile = Provider.static.userProfile
  private val pushNotificationConfigProvider = Provider.static.pushNotificationConfigProvider

  private val navigationCoordinator: NavigationCoordinator?
    get() = Provider.navigationCoordinator.value

  /**
   * Does nothing when no navigation coordinator is currently provided, because the coordinator is
   * read fresh on each access.
   */
  private fun dismissFragment() {
    navigationCoordinator?.closePushNotificationSettingsUI()
  }

  /**
   * Resource-driven flag that decides in onCreateView whether system insets are applied as
   * padding.
   */
  private fun isCompactLayout(): Boolean {
    return resources.getBoolean(R.bool.is_compact_layout)
  }

  private fun localizeViews(view: View) {
    view.findViewById<SwitchCompat>(R.id.push_notifications_ui_master_switch)!!.also {
      it.text = getString(R.string.ui_enable_push_notifications)
    }
  }

  private fun setupCloseButton(view: View) {
    val button: Button = view.findViewById(R.id.m_push_notification_settings_close_button)!!

    button.setOnClickListener { dismissFragment() }
  }

  private fun updateViews(model: PushNotificationSettingsInteractor.ViewModel) {
    // Returns silently if the view does not exist yet, which is the case when the interactor posts
    // its first model during onCreate.
    val root         = view ?: return
    val masterSwitch = root.findViewById<SwitchCompat>(R.id.push_notifications_ui_master_switch) ?: return
    val topicsView   = root.findViewById<RecyclerView>(R.id.push_notifications_ui_topics_list)   ?: return

    // A CompoundButton notifies its change listener when isChecked actually changes, so this can
    // call setMasterSwitchEnabled with the same value, which posts one more update.
    masterSwitch.isChecked = model.masterSwitchOn
    root.findViewById<TextView>(R.id.push_notifications_ui_topics_description)!!.text = model.topicsDescription

    val inflater = layoutInflater
    // A new adapter capturing this model is created on every update, so the whole list is rebound
    // rather than diffed.
    topicsView.adapter = object : RecyclerView.Adapter<ViewHolder>() {
      override fun getItemCount(): Int {
        return model.topics.size
      }

      override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemView    = holder.itemView
        val topicSwitch = itemView.findViewById<SwitchCompat>(R.id.push_notification_topic_switch) ?: return
        val description = itemView.findViewById<TextView>(R.id.push_notification_topic_description) ?: return
        val topic       = model.topics[position]

        topicSwitch.text      = topic.name
        // Each topic's enabled field mirrors the master switch, so all topic switches are greyed
        // out while notifications are off.
        topicSwitch.isEnabled = topic.enabled
        topicSwitch.isChecked = topic.checked
        description.text      = topic.description

        // Replaced on every bind, so the holder reports changes for the topic currently at its
        // position.
        topicSwitch.setOnCheckedChangeListener { _, isChecked ->
          interactor.setTopicEnabled(topic.id, isChecked)
        }
      }

      override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(
          R.layout.m_push_notification_topic_setting,
          parent,
          false,
        )
        return ViewHolder(view)
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Without a config, the interactor is never assigned, which is why the isInitialized checks
    // elsewhere are needed.
    val pushNotificationConfig = pushNotificationConfigProvider.pushNotificationConfig ?: return

    interactor = PushNotificationSettingsInteractor(
      notificationsManager,
      PushNotificationSettings(userProfile, pushNotificationConfig),
      pushNotificationConfig,
    )
    // addListener posts a model immediately, but updateViews returns early because no view exists
    // yet, so onStart performs the first real bind.
    interactor.addListener(this)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.m_fragment_push_notification_settings_ui, container, false)
    val topicsView = view.findViewById<RecyclerView>(R.id.push_notifications_ui_topics_list)
      ?: return null
    val darkBackgroundView =
      view.findViewById<View>(R.id.m_push_notification_settings_ui_dark_background) ?: return null

    val layoutManager = object : LinearLayoutManager(context) {
      override fun canScrollVertically(): Boolean {
        return false
      }
    }
    topicsView.layoutManager = layoutManager
    // Guarded because onCreate may have returned before creating the interactor.
    view.findViewById<SwitchCompat>(R.id.push_notifications_ui_master_switch)!!.setOnCheckedChangeListener { _, isChecked ->
      if (::interactor.isInitialized) interactor.setMasterSwitchEnabled(isChecked)
    }

    darkBackgroundView.setOnClickListener { dismissFragment() }
    setupCloseButton(view)
    localizeViews(view)

    // In compact layouts, the root receives the top and bottom system insets as padding while
    // keeping its own left and right padding.
    if (isCompactLayout()) {
      applyEdgeToEdgeInsets { edgeToEdgeInsets ->
        val rootView = view.findViewById<View>(R.id.m_push_notification_settings_ui_root)!!
        rootView.setPadding(
          rootView.paddingLeft, edgeToEdgeInsets.top,
          rootView.paddingRight, edgeToEdgeInsets.bottom
        )
      }
    }

    return view;
  }

  override fun onStart() {
    super.onStart()
    // With no interactor, the views keep their inflated defaults.
    if (!::interactor.isInitialized) return
    updateViews(interactor.viewModel())
  }

  /**
   * Called by the interactor once from addListener and again after every master or topic toggle.
   */
  override fun onViewModelUpdate(viewModel: PushNotificationSettingsInteractor.ViewModel) {
    updateViews(viewModel)
  }

  /**
   * Holds no view references, so onBindViewHolder looks the row views up on each bind.
   */
  class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

  companion object {
    fun newInstance(): Fragment = PushNotificationSettingsFragment().apply { arguments = Bundle() }
  }
}
