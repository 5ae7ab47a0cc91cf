/*
 * Connects a push-notification settings screen to stored settings. Each user change is first
 * reported to analytics, then written to PushNotificationSettings, then followed by a call to
 * NotificationsManager.updateRegistration. After that, a freshly built ViewModel goes to the
 * single listener. The ViewModel merges the stored master switch and per-topic flags with the
 * configured topic list. Nothing is delivered until addListener is called, and that call also
 * sends an immediate snapshot.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import fi.selbenix.maggio.library.analytics.onMasterSwitchChange
import fi.selbenix.maggio.library.analytics.onTopicDidChangeSelection
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration

class PushNotificationSettingsInteractor(
    private val notificationsManager: NotificationsManager,
    private val pushSettings: PushNotificationSettings,
    private val pushNotificationConfig: PushNotificationsConfiguration,
) {
    /**
     * Only one listener is kept, so a later addListener replaces the earlier one.
     */
    private var listener: Listener? = null

    data class ViewModel(
        val masterSwitchOn: Boolean,
        val topicsDescription: String?,
        val topics: List<Topic>,
    )

    data class Topic(
        val id: String,
        val name: String,
        val description: String?,
        val checked: Boolean,
        val enabled: Boolean,
    )

    interface Listener {
        fun onViewModelUpdate(viewModel: ViewModel)
    }

    fun addListener(listener: Listener) {
        this.listener = listener
        postViewModelUpdate()
    }

    fun setMasterSwitchEnabled(enabled: Boolean) {
        onMasterSwitchChange(enabled)

        // The value is stored before the registration refresh and the view model rebuild, so the
        // view model posted here reads the new master switch state.
        pushSettings.areUserVisiblePushNotificationsEnabled = enabled
        updateRegistration()
        postViewModelUpdate()
    }

    fun setTopicEnabled(
        identifier: String,
        enabled: Boolean
    ) {
        onTopicDidChangeSelection(identifier, enabled)

        pushSettings.setTopicEnabled(identifier, enabled)
        updateRegistration()
        postViewModelUpdate()
    }

    fun viewModel(): ViewModel {
        val masterSwitchOn = pushSettings.areUserVisiblePushNotificationsEnabled
        return ViewModel(
            masterSwitchOn,
            pushNotificationConfig.topicsDescription,
            pushNotificationConfig.topics.filter {
                // Topics whose name is null or empty are dropped, which is what keeps the !! on
                // the name below from throwing.
                it.name.isNullOrEmpty().not()
            }.map {
                // A topic's enabled flag mirrors the master switch, so with the switch off every
                // row shows its stored checked state but is disabled.
                Topic(
                    it.id,
                    it.name!!,
                    it.description,
                    pushSettings.isTopicEnabled(it.id),
                    masterSwitchOn,
                )
            },
        )
    }

    private fun postViewModelUpdate() {
        listener?.onViewModelUpdate(viewModel())
    }

    private fun updateRegistration() {
        notificationsManager.updateRegistration()
    }
}
