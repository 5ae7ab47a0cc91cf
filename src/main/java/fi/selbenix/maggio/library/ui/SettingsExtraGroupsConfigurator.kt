/*
 * Adds configured extra groups to the settings screen as cards. configureExtraGroups walks the
 * groups in order, inflating a card for each, inserting it into the container, filling its
 * optional title and adding one button per configured link; it returns a holder per group with the
 * card and its title view. Each button opens its URL and records an analytics event when tapped.
 */
@file:JvmName("SettingsExtraGroupsConfigurator")

package fi.selbenix.maggio.library.ui

import android.content.res.Resources
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import fi.joroistenlehti.R
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.FontConfig
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.event.onSettingsExternalLinkTapped
import fi.selbenix.maggio.library.io.model.SettingsViewButton
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration
import fi.selbenix.maggio.library.io.model.SettingsViewGroup
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig
import fi.selbenix.maggio.library.ui.config.configureButtonStyle

fun configureExtraGroups(
    extraGroups: Array<SettingsViewGroup>,
    config: SettingsViewConfiguration.DisplayConfig?,
    container: ViewGroup,
    extraCardsInsertPoint: Int,
    inflater: LayoutInflater
): List<ExtraGroupHolder> {
    var cardsAdded = 0
    val extraGroupHolders = mutableListOf<ExtraGroupHolder>()
    val resources = container.resources

    extraGroups.forEach { group ->
        val cardView = configureCardView(inflater, resources)
        // The insertion index grows with each card so groups keep their order: insert point 2 with
        // three groups gives indices 2, 3 and 4, all before the view that was at 2.
        container.addView(cardView, extraCardsInsertPoint + cardsAdded)

        val groupTitle = configureTitle(group.title, cardView, config?.groupsTitleFont)
        configureButtons(cardView, group.buttons, container, resources, group.buttonDisplayConfig)

        cardsAdded++
        extraGroupHolders.add(ExtraGroupHolder(group, cardView, groupTitle))
    }

    return extraGroupHolders
}

private fun configureCardView(inflater: LayoutInflater, resources: Resources): View {
    // Inflated without a parent, so the layout params are set here rather than taken from the
    // layout file.
    val cardView = inflater.inflate(R.layout.m_view_extra_settings_card, null)

    val cardMarginParameters = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    )
    // Side and top margins only; the bottom is 0, so the next card's top margin supplies the gap.
    cardMarginParameters.setMargins(
        resources.getDimension(R.dimen.m_activity_horizontal_margin).toInt(),
        resources.getDimension(R.dimen.m_activity_vertical_margin).toInt(),
        resources.getDimension(R.dimen.m_activity_horizontal_margin).toInt(),
        0
    )
    cardView.layoutParams = cardMarginParameters

    return cardView
}

private fun configureTitle(title: String?, cardView: View, fontConfig: FontConfig?): TextView? {
    // A null title leaves the title view untouched and returns null; otherwise the view is shown
    // with the text, and the font name and size in sp are applied only when a font config is
    // given.
    return title?.let {
        val groupTitle = cardView.findViewById<TextView>(R.id.extra_settings_title)
        groupTitle.text = title
        groupTitle.visibility = View.VISIBLE

        if (fontConfig != null) {
            groupTitle.typeface = typeface(fontConfig.name)
            groupTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontConfig.size)
        }

        groupTitle
    }
}

private fun configureButtons(
    cardView: View,
    buttons: Array<SettingsViewButton>,
    container: ViewGroup,
    resources: Resources,
    buttonDisplayConfig: ButtonDisplayConfig?
) {
    val cardViewLinearLayout: ViewGroup = cardView.findViewById(R.id.m_extra_settings_card_view_container)
    buttons.forEach { button ->
        val (title, _, url) = button

        // Themes the button with the Maggio_Button style by wrapping the container's context.
        val viewButton = Button(ContextThemeWrapper(container.context, R.style.Maggio_Button))
        viewButton.text = title

        // The URL is opened before the analytics event is written.
        viewButton.setOnClickListener {
            CommonIntentLauncher.openUrl(url, container.context)
            onSettingsExternalLinkTapped(url)
        }

        val buttonMarginParameters = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        buttonMarginParameters.setMargins(
            resources.getDimension(R.dimen.m_card_button_horizontal_margin).toInt(),
            resources.getDimension(R.dimen.m_card_button_vertical_margin).toInt(),
            resources.getDimension(R.dimen.m_card_button_horizontal_margin).toInt(),
            0
        )
        viewButton.layoutParams = buttonMarginParameters

        // Without a display config the button keeps its themed default look.
        if (buttonDisplayConfig != null) {
            configureButtonStyle(viewButton, buttonDisplayConfig)
        }

        cardViewLinearLayout.addView(viewButton)
    }
}
