/*
 * Builds one ready-made cell style for each news list cell variant from the display configuration,
 * all at once when the factory is constructed. Each public property passes its matching
 * configuration block through cellStyleFromConfig. That function copies colors, padding and the
 * asset across, and turns each text configuration into a TextViewStyle through the textViewStyle
 * extension. Nothing is rebuilt afterwards, so a changed configuration needs a new factory.
 */
package fi.selbenix.maggio.library.news.styles

import android.content.Context

import fi.selbenix.maggio.library.model.TextViewStyleConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListCellStyleConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle
import fi.selbenix.maggio.library.ui.view.styles.typefaceFromName

/**
 * The display configuration is a plain constructor parameter, not a property. Only the property
 * initializers below read it, and it is not kept after construction.
 */
class NewsListCellStyleFactory constructor(
        newsListDisplayConfiguration: NewsListDisplayConfiguration,
        val context: Context
) {
	/**
	 * Maps one cell configuration onto a NewsListCellStyle field by field. The names match except
	 * that the configuration's backgroundColor becomes visualBackgroundColor. Each of the twelve
	 * text styles is converted by its own call, so every cell style gets fresh TextViewStyle
	 * instances even when two configurations hold equal values.
	 */
	private fun cellStyleFromConfig(configuration: NewsListCellStyleConfiguration): NewsListCellStyle {
		return NewsListCellStyle(
				visualBackgroundColor = configuration.backgroundColor,
				firstRowPaddingTop = configuration.firstRowPaddingTop,
				sectionDividerBackgroundColor = configuration.sectionDividerBackgroundColor,
				featureBackgroundColor = configuration.featureBackgroundColor,
				feedTitleStyle = configuration.feedTitleStyle.textViewStyle(),
				titleStyle = configuration.titleStyle.textViewStyle(),
				dateStyle = configuration.dateStyle.textViewStyle(),
				summaryStyle = configuration.summaryStyle.textViewStyle(),
				kickerStyle = configuration.kickerStyle.textViewStyle(),
				statusLabelStyle = configuration.statusLabelStyle.textViewStyle(),
				statusLabelOverlayStyle = configuration.statusLabelOverlayStyle.textViewStyle(),
				listGroupTitleStyle = configuration.listGroupTitleStyle.textViewStyle(),
				listItemDateStyle = configuration.listItemDateStyle.textViewStyle(),
				listItemTitleStyle = configuration.listItemTitleStyle.textViewStyle(),
				sectionDividerTitleStyle = configuration.sectionDividerTitleStyle.textViewStyle(),
				bylineStyle = configuration.bylineStyle.textViewStyle(),
				noAccessItemAsset = configuration.noAccessItemAsset,
		)
	}

	/**
	 * Extension used only inside this factory. The typeface lookup is wrapped in a lambda, so
	 * typefaceFromName runs with this configuration's fontName when the style invokes
	 * typefaceFactory, not while the factory is being constructed. Size, line height mode, color
	 * and the uppercase flag are copied as they are.
	 */
	private fun TextViewStyleConfiguration.textViewStyle() = TextViewStyle(
			typefaceFactory = { typefaceFromName(fontName) },
			textSizeSP = fontSize,
			lineHeightMode = lineHeightMode,
			color = color,
			uppercase = uppercase
	)

	/**
	 * These initializers run in declaration order during construction. All twenty-four cell styles
	 * below are therefore computed eagerly, whether or not a list ever uses them.
	 */
	val compactCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.compactCellStyle)
	val regularCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.regularCellStyle)
	val bigSuperwideImageCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.bigSuperwideImageCellStyle)
	val bigSuperwideNoImageCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.bigSuperwideNoImageCellStyle)
	val bigRegularImageCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.bigRegularImageCellStyle)
	val bigRegularNoImageCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.bigRegularNoImageCellStyle)
	val bigCompactImageCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.bigCompactImageCellStyle)
	val bigCompactNoImageCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.bigCompactNoImageCellStyle)
	val smallCompactCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallCompactCellStyle)
	val smallCompactNoImageCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallCompactNoImageCellStyle)
	val smallRegularCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallRegularCellStyle)
	val smallSuperwideCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallSuperwideCellStyle)
	/**
	 * The featured variants come in compact, regular and superwide widths, as do the group-item,
	 * full-width text and left-right variants that follow. The big and small-compact variants
	 * instead split on image versus no image.
	 */
	val featuredCompactCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.featuredCompactCellStyle)
	val featuredRegularCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.featuredRegularCellStyle)
	val featuredSuperwideCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.featuredSuperwideCellStyle)
	val smallGroupItemCompactCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallGroupItemCompactCellStyle)
	val smallGroupItemRegularCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallGroupItemRegularCellStyle)
	val smallGroupItemSuperwideCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallGroupItemSuperwideCellStyle)
	val fullWidthTextItemCompactCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.fullWidthTextItemCompactCellStyle)
	val fullWidthTextItemRegularCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.fullWidthTextItemRegularCellStyle)
	val fullWidthTextItemSuperwideCellStyle = cellStyleFromConfig(newsListDisplayConfiguration.fullWidthTextItemSuperwideCellStyle)
	val smallLeftRightItemCompactStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallLeftRightItemCompactStyle)
	val smallLeftRightItemRegularStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallLeftRightItemRegularStyle)
	val smallLeftRightItemSuperwideStyle = cellStyleFromConfig(newsListDisplayConfiguration.smallLeftRightItemSuperwideStyle)
}
