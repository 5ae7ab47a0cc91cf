/*
 * Shows the push settings screen, with a master switch, a topics description and one switch per
 * topic, all driven by PushNotificationSettingsInteractor. onCreate builds the interactor from the
 * shared notifications manager, a UserProfile and the configured push settings, then registers the
 * fragment as its listener. onStart and each onViewModelUpdate redraw the views from the view
 * model. Switch changes go back to the interactor, and the close button or the dark background
 * asks the navigation coordinator to close the screen.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.joroistenlehti.R
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.notifications.NotificationsManagerHolder
import fi.selbenix.maggio.library.ui.NavigationCoordinatorHolder

class PushNotificationSettingsFragment : Fragment(), PushNotificationSettingsInteractor.Listener {
    companion object {
        /**
         * The Bundle stays empty because the fragment reads no arguments.
         */
        fun newInstance(): Fragment {
            val args = Bundle()

            val fragment = PushNotificationSettingsFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The topic switch listeners use this without an isInitialized check. That is sound because
     * rows exist only after updateViews, which runs only once the interactor is set.
     */
    lateinit var interactor: PushNotificationSettingsInteractor
    /**
     * This may be null, and dismissFragment then does nothing.
     */
    private val navigationCoordinator = NavigationCoordinatorHolder.navigationCoordinator

    // Creation

    @Suppress("ReturnCount")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On any early return here, interactor stays uninitialized, and onStart and the master
        // switch then skip it.
        val context = this.context ?: return
        val appSettingsManager = NotificationsManagerHolder.notificationsManager
        val userProfile = UserProfile.newInstance(context) ?: return
        val pushNotificationConfig = PushNotificationConfigProviderHolder.pushNotificationConfigProvider.pushNotificationConfig ?: return

        this.interactor = PushNotificationSettingsInteractor(appSettingsManager, PushNotificationSettings(userProfile, pushNotificationConfig), pushNotificationConfig)
        // After this, the interactor can push new view models through onViewModelUpdate.
        this.interactor.addListener(this)
    }

    @Suppress("ReturnCount")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.m_fragment_push_notification_settings_ui, container, false)

        // If either view is missing, no view is returned at all.
        val topicsRecyclerView = view.findViewById<RecyclerView>(R.id.push_notifications_ui_topics_list) ?: return null
        val background = view.findViewById<View>(R.id.m_push_notification_settings_ui_dark_background) ?: return null

        // The layout manager reports that it cannot scroll vertically, so the list never scrolls
        // its own rows.
        topicsRecyclerView.layoutManager = object : LinearLayoutManager(this.context) {
            override fun canScrollVertically(): Boolean = false
        }

        // This listener also fires when updateViews sets isChecked to a different state, so the
        // redrawn value goes to setMasterSwitchEnabled as well.
        view.findViewById<Switch>(R.id.push_notifications_ui_master_switch).setOnCheckedChangeListener { _, isChecked ->
            if (this::interactor.isInitialized) this.interactor.setMasterSwitchEnabled(isChecked)
        }

        background.setOnClickListener { dismissFragment() }
        this.setupCloseButton(view)

        // The label comes from LocaleContextHolder's context, not from the fragment's own
        // resources.
        localizeViews(view)

        return view
    }

    private fun localizeViews(view: View) {
        view.findViewById<Switch>(R.id.push_notifications_ui_master_switch)
            .text = LocaleContextHolder.INSTANCE.localeContext.getString(R.string.ui_enable_push_notifications)
    }

    private fun setupCloseButton(view: View) {
        val closeButton = view.findViewById<Button>(R.id.m_push_notification_settings_close_button)
        closeButton.setOnClickListener { this.dismissFragment() }
    }

    @Suppress("ReturnCount")
    private fun updateViews(model: PushNotificationSettingsInteractor.ViewModel) {
        // Returns silently when there is no view yet or it is already gone, so an update that
        // arrives then is dropped.
        val view = this.view ?: return
        val masterSwitch = view.findViewById<Switch>(R.id.push_notifications_ui_master_switch) ?: return
        val topicsRecyclerView = view.findViewById<RecyclerView>(R.id.push_notifications_ui_topics_list) ?: return

        // A change here fires the master switch listener set in onCreateView.
        masterSwitch.isChecked = model.masterSwitchOn
        val topicsDescriptionView = view.findViewById<TextView>(R.id.push_notifications_ui_topics_description)
        topicsDescriptionView.text = model.topicsDescription

        val inflater = this.layoutInflater

        // Each update installs a new adapter, so every row is rebound from this model.
        topicsRecyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                return ViewHolder(inflater.inflate(R.layout.m_push_notification_topic_setting, parent, false))
            }

            override fun getItemCount(): Int = model.topics.size

            @Suppress("ReturnCount")
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val topicView = holder.itemView

                // A row whose layout lacks these views is left unbound.
                val topicSwitchView = topicView.findViewById<View>(R.id.push_notification_topic_switch) as Switch? ?: return
                val topicDescriptionView = topicView.findViewById<View>(R.id.push_notification_topic_description) as TextView? ?: return

                val topic = model.topics[position]
                topicSwitchView.text = topic.name
                // Enabled and checked are separate, so a topic can show its state while it cannot
                // be toggled.
                topicSwitchView.isEnabled = topic.enabled
                topicSwitchView.isChecked = topic.checked
                topicDescriptionView.text = topic.description

                // The listener captures this topic's id, so a toggle updates only that topic.
                topicSwitchView.setOnCheckedChangeListener { _, isChecked ->
                    this@PushNotificationSettingsFragment.interactor.setTopicEnabled(topic.id, isChecked)
                }
            }
        }
    }

    // Lifecycle

    override fun onStart() {
        super.onStart()
        // If onCreate returned early, the inflated layout keeps its defaults.
        if (!this::interactor.isInitialized) return
        this.updateViews(this.interactor.viewModel())
    }

    // Interaction

    private fun dismissFragment() {
        this.navigationCoordinator?.closePushNotificationSettingsUI(this)
    }

    // PushNotificationSettingsInteractor.Listener

    override fun onViewModelUpdate(viewModel: PushNotificationSettingsInteractor.ViewModel) {
        this.updateViews(viewModel)
    }

    // View Holder

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
