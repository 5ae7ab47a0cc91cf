/*
 * Feeds a RecyclerView with a news section front. setContentWithResponse turns a NewsFeed into a
 * flat list of NewsListItem through the column layouter and redraws everything. Each item kind
 * maps to a ViewType whose ordinal is the RecyclerView view type. onCreateViewHolder inflates one
 * layout per ViewType and applies fixed paddings, and onBindViewHolder dispatches on the holder
 * class to fill headers, banner ads or article cells. Article binding picks a NewsListCellStyle
 * from the parent width and the article's layout style, then drives visibility, text, spans, image
 * loading, the paywall indicator, top spacing and image side. Attach and recycle events are
 * republished on visibleViewsChanged, and recycling releases image loads and ad views.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import androidx.percentlayout.widget.PercentRelativeLayout
import androidx.recyclerview.widget.RecyclerView
import fi.joroistenlehti.R
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.LineHeightMode
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.layouts.NewsListColumnLayouter
import fi.selbenix.maggio.library.news.layouts.isFullWidthCellViewType
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import fi.selbenix.maggio.library.news.styles.NewsListCellStyle
import fi.selbenix.maggio.library.news.styles.NewsListCellStyleFactory
import fi.selbenix.maggio.library.ui.view.styles.CustomTypefaceSpan
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * Layout decisions (view type per article, list item order, paddings, span count) are delegated to
 * layouter, and all text and color styles come from cellStyleFactory.
 * frontSectionBannerAdViewProvider may be null, in which case ads are neither preloaded nor shown,
 * although AD items still get an empty container. onClickListener is invoked with the bound
 * article when its cell is tapped.
 */
class NewsListAdapter(
    internal val context: Context,
    private val cellStyleFactory: NewsListCellStyleFactory,
    private val onClickListener: (NewsArticle) -> Unit,
    private val layouter: NewsListColumnLayouter,
    private val newsFeedFrontImageLoaderFactory: NewsFeedFrontImageLoaderFactory,
    private val frontSectionBannerAdViewProvider: FrontSectionBannerAdViewProvider?,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Emits a bare Unit on every attach and every recycle of any holder, so observers learn that
     * the visible set may have changed but not which cell changed.
     */
    private val visibleViewsChangedPublisher = PublishSubject.create<Unit>()
    /**
     * Exposed as the Observable type only, so outside code can subscribe but cannot push events.
     */
    val visibleViewsChanged: Observable<Unit>
        get() = visibleViewsChangedPublisher

    private val layoutInflater = LayoutInflater.from(context)
    /**
     * The 24-hour preference is read once at construction, so a change of that system setting is
     * not picked up by an existing adapter.
     */
    private val articleDateFormatter = NewsArticleDateFormatter(
        DateFormatter(
            DateFormat.is24HourFormat(context)
        )
    )
    private val localeContext: LocaleContext = LocaleContextHolder.localeContext

    /**
     * Only setContentWithResponse writes this and listItems; both stay null until the first call.
     */
    var newsFeed: NewsFeed? = null
        private set
    /**
     * Built by the layouter from the feed; positions used by every bind method index into this
     * list, and getItemCount mirrors its size.
     */
    var listItems: List<NewsListItem>? = null
        private set

    /**
     * The id is the position itself, so ids are not tied to articles and change whenever the list
     * is rebuilt.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Returns -1 for a position outside the list; onCreateViewHolder has no ViewType with that
     * ordinal and fails its checkNotNull if asked for it.
     */
    override fun getItemViewType(i: Int): Int {
        if (i < 0 || i >= (listItems?.size ?: 0)) {
            return -1
        }
        // Non-article kinds map one to one onto a ViewType; only ARTICLE needs the layouter, which
        // can give different articles different cell types, for example TOP_IMAGE for one and
        // SMALL_LIST for another.
        return listItems?.get(i)?.let {
            when (it.type) {
                ListItemType.FEED_TITLE_HEADER -> ViewType.FEED_TITLE_HEADER.ordinal
                ListItemType.SECTION_HEADER -> ViewType.SECTION_HEADER.ordinal
                ListItemType.SMALL_LIST_ITEMS_HEADER -> ViewType.SMALL_ITEMS_LIST_HEADER.ordinal
                ListItemType.VISUAL_GROUP_ROW_BREAKER -> ViewType.VISUAL_GROUP_ROW_BREAKER.ordinal
                ListItemType.AD -> ViewType.AD.ordinal
                // An ARTICLE item must carry a NewsArticle payload; any other payload throws
                // ClassCastException here.
                ListItemType.ARTICLE -> layouter.getViewTypeForArticle(it.item as NewsArticle).ordinal
            }
        } ?: -1
    }

    override fun getItemCount(): Int {
        return listItems?.size ?: 0
    }

    /**
     * Fills one article cell. Order matters: visibility and texts are set first, then
     * configureArticleViewStyle restyles the text views, then the top spacing, paywall indicator,
     * date placement, summary, byline, image side and background follow. Holders are reused, so
     * every branch sets both the visible and the hidden state of each view it touches, otherwise a
     * previous article's state would leak into this cell.
     */
    private fun bindNewsGridArticleItemViewHolder(
        holder: NewsGridArticleItemViewHolder,
        position: Int
    ) {
        // With no list loaded there is nothing to bind and the holder keeps whatever it showed
        // before.
        val listItems = listItems ?: return

        if (position < listItems.size) {
            val article = listItems[position].item as NewsArticle
            val viewType = layouter.getViewTypeForArticle(article)

            // A cell with no kicker, title, summary and date is drawn as an image only, so the
            // whole text container is hidden.
            if (onlyImageHeadline(article)) {
                holder.textContainer?.visibility = View.GONE
            } else {
                holder.textContainer?.visibility = View.VISIBLE
            }

            holder.itemView.setOnClickListener { onClickListener.invoke(article) }
            
            // A placeholder counts as an image only when the layouter allows one for this article
            // and the holder's loader reports one is available; a holder without an image view has
            // no loader and so gets no placeholder.
            val articleHasImageOrPlaceholder = layouter.articleIsSuitableForPlaceholderImage(article) && holder.imageLoader?.placeholderIsAvailable() == true
            val hasImage = article.listImageUrl != null || articleHasImageOrPlaceholder
            // Only SMALL_LEFT_RIGHT_IMAGE cells size the image from the article. For example a 800
            // by 400 image gives ratio 2.0; when either size is zero or less the fallback ratio
            // 1.48 is used.
            if (hasImage && viewType == ViewType.SMALL_LEFT_RIGHT_IMAGE) {
                val layoutParams = holder.imageView?.layoutParams
                // Width and height are zeroed so that the percent layout info, not a fixed size,
                // governs the image bounds. Layout params of any other class are left untouched.
                if (layoutParams is PercentRelativeLayout.LayoutParams) {
                    layoutParams.height = 0
                    layoutParams.width = 0

                    if (article.imageWidth > 0 && article.imageHeight > 0) {
                        val ratio = article.imageWidth / article.imageHeight.toFloat()
                        layoutParams.percentLayoutInfo.aspectRatio = ratio
                    } else {
                        layoutParams.percentLayoutInfo.aspectRatio = 1.48f
                    }
                }
            }

            // The style depends on the RecyclerView width; if the cell is not attached yet its
            // parent is null, the width becomes 0 dp and the compact styles are chosen.
            val cellStyle = cellStyle(holder.itemView.parent as? View, article, hasImage)
            val statusLabelColor = article.statusLabelColor()
            // A BIG article with a status label but no list image URL shows only the status label
            // text instead of the image overlay. A SMALL article without any image and with a
            // label is treated the same way below.
            val isBigStatusOnlyView =
                article.listLayoutStyleType == NewsListCellLayoutStyle.BIG && !article.statusLabel.isNullOrEmpty() && article.listImageUrl.isNullOrEmpty()
            val isStatusOnlyView =
                isBigStatusOnlyView || (article.listLayoutStyleType == NewsListCellLayoutStyle.SMALL && !hasImage && !article.statusLabel.isNullOrEmpty())

            if (isStatusOnlyView) {
                holder.statusLabelOnlyTextView?.run {
                    visibility = View.VISIBLE
                    text = article.statusLabel
                }
            } else {
                holder.statusLabelOnlyTextView?.visibility = View.GONE
            }

            // The translucent label bar over the image is shown only when there is a label, an
            // image or placeholder, and the cell is not in big status-only mode.
            if (article.statusLabel.isNullOrEmpty() || !hasImage || isBigStatusOnlyView) {
                holder.statusLabelBackground?.visibility = View.GONE
            } else {
                holder.statusLabelBackground?.run {
                    visibility = View.VISIBLE
                    // Alpha 0xE6 is 230 of 255, so the label color is drawn about 90 percent
                    // opaque over the image.
                    setBackgroundColor(ColorUtils.setAlphaComponent(statusLabelColor, 0xE6))
                }

                holder.statusLabelView?.text = article.statusLabel
            }

            // The loader is invalidated before every load so a request started for the previous
            // article bound to this holder is dropped before the new one starts.
            holder.imageView?.let { imageView ->
                holder.imageLoader?.invalidate()

                if (hasImage) {
                    imageView.visibility = View.VISIBLE
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    // A real list image URL wins over the placeholder; the placeholder is loaded
                    // only when hasImage came from the placeholder check alone.
                    if (article.listImageUrl != null) {
                        holder.imageLoader?.loadArticleFrontImage(article)
                    } else {
                        holder.imageLoader?.loadPlaceholder()
                    }
                } else {
                    imageView.visibility = View.GONE
                }
            }

            // The kicker and its colored container are shown together and hidden together; big
            // status-only cells drop the kicker even if the article has one.
            if (!article.kicker.isNullOrEmpty() && !isBigStatusOnlyView) {
                holder.kickerView.run {
                    visibility = View.VISIBLE
                    text = article.kicker
                }

                holder.kickerContainer?.visibility = View.VISIBLE
            } else {
                holder.kickerView.visibility = View.GONE
                holder.kickerContainer?.visibility = View.GONE
            }

            if (!article.title.isNullOrEmpty()) {
                // FULL_WIDTH_TEXT cells always draw the title in white; other cells use the title
                // style's theme color.
                val titleTextColor = if (viewType == ViewType.FULL_WIDTH_TEXT) {
                    Color.WHITE
                } else {
                    cellStyle.titleStyle.color.colorForCurrentTheme(context)
                }

                // These three cell types show the status label inline, in front of the title, in
                // one spannable text. Other types set the plain title and rely on the separate
                // status label views set up above.
                if (viewType == ViewType.SMALL_LEFT_RIGHT_IMAGE || viewType == ViewType.SMALL_LIST || viewType == ViewType.FULL_WIDTH_TEXT) {
                    val titleBuilder = SpannableStringBuilder()

                    // The label gets the status label typeface, size and color, then a space, then
                    // the title. For label "NEW" and title "Storm" the text is "NEW Storm", with
                    // characters 0 to 3 styled as the label and 4 to 9 carrying the title color.
                    if (!article.statusLabel.isNullOrEmpty()) {
                        // The label color is made opaque against the title's theme color, so it
                        // stays readable even if the article's label color has transparency.
                        val labelColorForCurrentBg = article.nonTransparentStatusLabelColor(
                            cellStyle.titleStyle.color.colorForCurrentTheme(context)
                        )
                        val styledStatusLabel = SpannableString(article.statusLabel)

                        styledStatusLabel.setSpan(
                            CustomTypefaceSpan(holder.statusLabelStyle.typeface),
                            0,
                            styledStatusLabel.length,
                            0
                        )

                        // AbsoluteSizeSpan takes pixels, so the style's size is converted through
                        // Helpers before truncation to Int.
                        styledStatusLabel.setSpan(
                            AbsoluteSizeSpan(
                                Helpers.convertDpToPixels(
                                    context, holder.statusLabelStyle.textSizeSP
                                ).toInt()
                            ), 0, styledStatusLabel.length, 0
                        )

                        styledStatusLabel.setSpan(
                            ForegroundColorSpan(labelColorForCurrentBg), 0,
                            styledStatusLabel.length, 0
                        )

                        titleBuilder.append(styledStatusLabel)
                        titleBuilder.append(" ")
                    }

                    // The title gets its own ForegroundColorSpan; spans override the TextView's
                    // base color, so the later restyle in configureArticleViewStyle does not
                    // repaint these characters.
                    val styledTitle = SpannableString(article.title)
                    styledTitle.setSpan(
                        ForegroundColorSpan(titleTextColor),
                        0,
                        styledTitle.length,
                        0
                    )

                    titleBuilder.append(styledTitle)

                    holder.titleView.run {
                        visibility = View.VISIBLE
                        setText(titleBuilder, TextView.BufferType.SPANNABLE)
                    }
                } else {
                    // Without spans, the color set by configureArticleViewStyle applies to the
                    // whole title.
                    holder.titleView.text = article.title
                }

                holder.titleView.visibility = View.VISIBLE
            } else {
                holder.titleView.visibility = View.GONE
            }

            // hasDate drives both date views here and is passed on to
            // adjustDatePositionForWideNoAccessIndicator, which may swap which of the two stays
            // visible.
            val hasDate = article.date != null

            if (hasDate) {
                holder.dateView.visibility = View.VISIBLE
                holder.dateViewWideNoAccess?.visibility = View.VISIBLE
                // The same formatted text goes into both date views so either can be shown without
                // reformatting.
                val text = articleDateFormatter.formatDate(article)
                holder.dateView.text = text
                holder.dateViewWideNoAccess?.text = text
            } else {
                holder.dateView.visibility = View.GONE
                holder.dateViewWideNoAccess?.visibility = View.GONE
            }

            // Runs after the texts are set because it reapplies typeface, size and base color to
            // the same views.
            configureArticleViewStyle(holder, article, cellStyle, viewType.ordinal)
            // Needs the position because the first row may use a different spacing than later
            // rows.
            setTopMargin(holder, cellStyle, article.listLayoutStyleType, viewType, position)

            // Overlay cells are the only ones where a wide paywall indicator moves the date into
            // the alternate date view.
            val isOverlay = (viewType == ViewType.RIGHT_IMAGE_OVERLAY || viewType == ViewType.TOP_IMAGE_OVERLAY)
            val noAccessToArticle =
                article.meteredPaywallAccessType == NewsArticle.MeteredPaywallAccess.NO_ACCESS
            val noAccessItemAsset = cellStyle.noAccessItemAsset

            // The indicator is shown only when the article is marked NO_ACCESS and the current
            // cell style names an indicator asset; otherwise both indicator views are hidden and
            // the date stays in its normal view.
            if (noAccessToArticle && noAccessItemAsset != null) {
                // The drawable is delivered through a callback; all indicator views and date
                // placement are set inside it, and if the asset pack is null the callback never
                // runs and the views keep their previous state.
                AssetPackHolder.assetPack?.getDrawable(noAccessItemAsset) { drawable ->
                    if (drawable != null) {
                        // An image wider than 1.2 times its height counts as wide. For example a
                        // 60 by 20 drawable has ratio 3.0 and uses the wide view, a 24 by 24
                        // drawable has ratio 1.0 and uses the square view.
                        val isWideImage =
                            drawable.intrinsicWidth / drawable.intrinsicHeight.toFloat() > WIDE_IMAGE_ASPECT_RATIO_THRESHOLD
                        if (isWideImage) {
                            val layoutParams = holder.noAccessIndicatorWideImageView?.layoutParams

                            // A wide indicator is 0.85 times the kicker size tall and keeps the
                            // drawable's ratio. With a 20 sp kicker, 17 converted through Helpers
                            // at density 2 gives 34 px, so a 3.0 ratio image becomes 102 px wide.
                            val kickerHeight = Helpers.convertDpToPixels(
                                context, cellStyle.kickerStyle.textSizeSP * 0.85f
                            ).toInt()

                            layoutParams?.height = kickerHeight
                            layoutParams?.width =
                                (kickerHeight * drawable.intrinsicWidth / drawable.intrinsicHeight.toFloat()).toInt()
                            holder.noAccessIndicatorWideImageView?.setImageDrawable(drawable)
                            holder.noAccessIndicatorWideImageView?.visibility = View.VISIBLE
                            holder.noAccessIndicatorImageView?.visibility = View.GONE
                        } else {
                            val layoutParams = holder.noAccessIndicatorImageView?.layoutParams
                            // The square indicator is 1.15 times the converted kicker size on each
                            // side, for example 40 px times 1.15 gives 46 by 46.
                            val kickerHeight = (Helpers.convertDpToPixels(
                                context, cellStyle.kickerStyle.textSizeSP
                            ) * 1.15f).toInt()

                            layoutParams?.height = kickerHeight
                            layoutParams?.width = kickerHeight
                            holder.noAccessIndicatorImageView?.setImageDrawable(drawable)
                            holder.noAccessIndicatorImageView?.visibility = View.VISIBLE
                            holder.noAccessIndicatorWideImageView?.visibility = View.GONE
                        }

                        adjustDatePositionForWideNoAccessIndicator(
                            hasDate, holder, isOverlay, isWideImage
                        )
                    } else {
                        holder.noAccessIndicatorImageView?.visibility = View.GONE
                        holder.noAccessIndicatorWideImageView?.visibility = View.GONE
                        adjustDatePositionForWideNoAccessIndicator(
                            hasDate, holder, isOverlay, false
                        )
                    }
                }
            } else {
                // Clearing both indicator views is needed on every other path because a reused
                // holder may still show the previous article's indicator.
                holder.noAccessIndicatorImageView?.visibility = View.GONE
                holder.noAccessIndicatorWideImageView?.visibility = View.GONE
                adjustDatePositionForWideNoAccessIndicator(hasDate, holder, isOverlay, false)
            }

            // Summaries are never shown on overlay cells, even when the article has one.
            holder.summaryView?.let { summaryView ->
                if (!article.headlineSummary.isNullOrEmpty() && viewType != ViewType.TOP_IMAGE_OVERLAY && viewType != ViewType.RIGHT_IMAGE_OVERLAY) {
                    summaryView.visibility = View.VISIBLE
                    summaryView.text = article.headlineSummary
                } else {
                    summaryView.visibility = View.GONE
                }
            }

            // Only a null byline hides the view; an empty string still leaves it visible with no
            // text.
            holder.bylineTextView?.let { bylineView ->
                if (article.byline != null) {
                    bylineView.visibility = View.VISIBLE
                    bylineView.text = article.byline
                } else {
                    bylineView.visibility = View.GONE
                }
            }

            // These two run last so that image placement and background color reflect the final
            // view type of this bind.
            adjustLayoutOrientation(article, holder, viewType)
            adjustBackgroundColor(article, cellStyle, holder, viewType)
        }
    }

    /**
     * Only FULL_WIDTH_TEXT cells may take their background from the article, and only when the
     * article supplies a color string; all other cells use the style's visual background color.
     */
    private fun adjustBackgroundColor(
        article: NewsArticle,
        cellStyle: NewsListCellStyle,
        holder: NewsGridArticleItemViewHolder,
        viewType: ViewType
    ) {
        if (viewType == ViewType.FULL_WIDTH_TEXT && article.backgroundColorString != null) {
            holder.visualBackground?.setBackgroundColor(article.backgroundColor())
        } else {
            holder.visualBackground?.setBackgroundColor(cellStyle.visualBackgroundColor)
        }
    }

    /**
     * Moves the image to the left or right edge for SMALL_LEFT_RIGHT_IMAGE cells and puts the text
     * spacing on the side facing the image. Positions other than LEFT or RIGHT leave the previous
     * rules untouched. The layout must contain both the text container and the image view with
     * PercentRelativeLayout params, or the non-null assertions and casts throw.
     */
    private fun adjustLayoutOrientation(
        article: NewsArticle,
        holder: NewsGridArticleItemViewHolder,
        viewType: ViewType
    ) {
        if (viewType == ViewType.SMALL_LEFT_RIGHT_IMAGE) {
            val imagePosition = article.imagePositionType
            when (imagePosition) {
                NewsArticle.ImagePosition.LEFT -> {
                    val textContainerLayoutParams =
                        holder.textContainer!!.layoutParams as PercentRelativeLayout.LayoutParams
                    val imageViewLayoutParams =
                        holder.imageView!!.layoutParams as PercentRelativeLayout.LayoutParams

                    // Image on the left: the spacing dimension becomes left padding of the text,
                    // and right padding is cleared so a rule left by a reused RIGHT cell does not
                    // remain.
                    holder.textContainer.setPadding(
                        context.resources.getDimension(R.dimen.m_list_news_left_right_image_spacing)
                            .toInt(),
                        holder.textContainer.paddingTop,
                        0,
                        holder.textContainer.paddingBottom
                    )

                    // Each side rule is added and its opposite removed, since a RelativeLayout
                    // child holding both would be stretched between the two edges.
                    textContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    textContainerLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)

                    imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    imageViewLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }

                NewsArticle.ImagePosition.RIGHT -> {
                    val textContainerLayoutParams =
                        holder.textContainer!!.layoutParams as PercentRelativeLayout.LayoutParams
                    val imageViewLayoutParams =
                        holder.imageView!!.layoutParams as PercentRelativeLayout.LayoutParams

                    // Mirror of the LEFT case: spacing on the right of the text, left padding
                    // cleared.
                    holder.textContainer.setPadding(
                        0, holder.textContainer.paddingTop,
                        context.resources.getDimension(R.dimen.m_list_news_left_right_image_spacing)
                            .toInt(),
                        holder.textContainer.paddingBottom
                    )

                    textContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    textContainerLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)

                    imageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    imageViewLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }

                else -> {}
            }
        }
    }

    /**
     * Chooses which of the two date views is visible once the paywall indicator is known. It is
     * called on every bind path, including the asset callback, so the final visibility of the
     * dates is decided here and overrides the earlier date setup.
     */
    internal fun adjustDatePositionForWideNoAccessIndicator(
        hasDate: Boolean,
        holder: NewsGridArticleItemViewHolder,
        isOverlay: Boolean,
        isWideImage: Boolean
    ) {
        // With no date both views were already hidden earlier in the bind, so they are left as
        // they are.
        if (!hasDate) {
            // do nothing when date is not set
            return
        }

        // In overlay layouts a wide indicator image takes the place of the date,
        // so the date is shown in the alternate date view instead

        if (isOverlay && isWideImage) {
            holder.dateView.visibility = View.GONE
            holder.dateViewWideNoAccess?.visibility = View.VISIBLE
        } else {
            holder.dateView.visibility = View.VISIBLE
            holder.dateViewWideNoAccess?.visibility = View.GONE
        }
    }

    /**
     * Dispatches on the exact runtime class of the holder, so a subclass of any of these holders
     * would reach the error branch rather than being bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder::class) {
            NewsGridHeaderItemViewHolder::class -> bindNewsGridHeaderItemViewHolder(
                holder as NewsGridHeaderItemViewHolder,
                position
            )

            BannerAdViewHolder::class -> bindBannerAdViewHolder(
                holder as BannerAdViewHolder,
                position
            )

            NewsGridArticleItemViewHolder::class -> bindNewsGridArticleItemViewHolder(
                holder as NewsGridArticleItemViewHolder,
                position
            )

            // Row breakers have no content to bind.
            EmptyViewHolder::class -> {}
            else -> Log.error("Unsupported view holder type")
        }
    }

    /**
     * Adds the provider's view for this ad into the holder's container; onViewRecycled removes it
     * again, which keeps a reused container from stacking several ads. A non-ad payload or a null
     * provider leaves the container empty.
     */
    private fun bindBannerAdViewHolder(holder: BannerAdViewHolder, position: Int) {
        val ad = listItems?.get(position)?.item as? NewsBannerAd
        if (ad != null) {
            frontSectionBannerAdViewProvider?.bannerViewForBanner(ad)?.let {
                holder.adContainerView.addView(it)
            }
        }

        // Only an ad at position 1, directly after the first list item, gets the default top
        // spacing; every other ad has zero top padding.
        val isFirstAd = position == 1

        holder.adContainerView.setPadding(
            holder.adContainerView.paddingLeft,
            if (isFirstAd) context.resources.getDimensionPixelSize(R.dimen.m_news_default_cell_top_spacing) else 0,
            holder.adContainerView.paddingRight,
            holder.adContainerView.paddingBottom
        )
    }

    /**
     * Used for all three header types; the item payload must be a String, otherwise the cast
     * throws.
     */
    private fun bindNewsGridHeaderItemViewHolder(holder: NewsGridHeaderItemViewHolder, position: Int) {
        holder.sectionTitle.text = listItems?.get(position)?.item as String
    }

    /**
     * The feed title header style is chosen from the parent's measured width at creation time; a
     * null or unmeasured parent counts as 0 dp and so as compact.
     */
    private fun createFeedHeaderViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        val parentWidthDp = Helpers.convertPixelsToDp(context, parent?.measuredWidth?.toFloat() ?: 0.0f)
        val feedHeaderViewHolderLayout = R.layout.m_list_item_news_feed_title_header
        val view = layoutInflater.inflate(feedHeaderViewHolderLayout, parent, false)

        configureFeedHeaderViewStyle(view, parentWidthDp)

        val sectionTitle = view.findViewById<TextView>(R.id.m_news_list_feed_header_title)

        return NewsGridHeaderItemViewHolder(view, sectionTitle)
    }

    /**
     * Headers only distinguish compact from everything else, so superwide widths use the regular
     * style.
     */
    private fun configureFeedHeaderViewStyle(view: View, widthDp: Float) {
        val cellStyle = if (viewFormat(widthDp) == ViewFormat.COMPACT) {
            cellStyleFactory.compactCellStyle
        } else {
            cellStyleFactory.regularCellStyle
        }

        val sectionTitle =
            view.findViewById<TextView>(R.id.m_news_list_feed_header_title)
        applyTextViewStyle(sectionTitle, cellStyle.feedTitleStyle)
    }

    /**
     * Same width logic as the feed header, but with the section header layout and its divider
     * background.
     */
    private fun createHeaderViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        val parentWidthDp = Helpers.convertPixelsToDp(context, parent?.measuredWidth?.toFloat() ?: 0.0f)
        val sectionHeaderViewHolderLayout = R.layout.m_list_item_news_header
        val view = layoutInflater.inflate(sectionHeaderViewHolderLayout, parent, false)

        configureHeaderViewStyle(view, parentWidthDp)

        val sectionTitle = view.findViewById<TextView>(R.id.m_news_list_header_title)

        return NewsGridHeaderItemViewHolder(view, sectionTitle)
    }

    private fun configureHeaderViewStyle(view: View, widthDp: Float) {
        val cellStyle = if (viewFormat(widthDp) == ViewFormat.COMPACT) {
            cellStyleFactory.compactCellStyle
        } else {
            cellStyleFactory.regularCellStyle
        }

        view.setBackgroundColor(cellStyle.sectionDividerBackgroundColor)

        val sectionTitle =
            view.findViewById<TextView>(R.id.m_news_list_header_title)
        applyTextViewStyle(sectionTitle, cellStyle.sectionDividerTitleStyle)
    }

    /**
     * Horizontal padding from the layouter is applied by onCreateViewHolder after this returns.
     */
    private fun createSmallItemsListHeaderViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        val parentWidthDp = Helpers.convertPixelsToDp(context, parent?.measuredWidth?.toFloat() ?: 0.0f)
        val sectionHeaderViewHolderLayout: Int = R.layout.m_list_item_news_small_list_header
        val view = layoutInflater.inflate(sectionHeaderViewHolderLayout, parent, false)

        configureSmallItemsListHeaderViewStyle(view, parentWidthDp)

        val sectionTitle = view.findViewById<TextView>(R.id.m_list_group_title)

        return NewsGridHeaderItemViewHolder(view, sectionTitle)
    }

    private fun configureSmallItemsListHeaderViewStyle(view: View, widthDp: Float) {
        val cellStyle = if (viewFormat(widthDp) == ViewFormat.COMPACT) {
            cellStyleFactory.compactCellStyle
        } else {
            cellStyleFactory.regularCellStyle
        }

        val groupTitle = view.findViewById<TextView>(R.id.m_list_group_title)
        applyTextViewStyle(groupTitle, cellStyle.listGroupTitleStyle)
    }

    /**
     * Shared builder for every article cell type. Optional views are looked up by id and may be
     * null for layouts that lack them, but the kicker, title and date views are passed into
     * non-null parameters, so every layout used here must contain those three ids or construction
     * throws.
     */
    private fun createViewHolderFromLayout(
        layout: Int,
        parent: ViewGroup?
    ): NewsGridArticleItemViewHolder {
        // The width decides only the status label style stored in the holder, and it is read once;
        // later width changes do not update that style for an existing holder.
        val parentWidthDp = Helpers.convertPixelsToDp(context, parent?.measuredWidth?.toFloat() ?: 0f)
        val view = layoutInflater.inflate(layout, parent, false)
        val imageView = view.findViewById<ImageView>(R.id.m_news_image)
        val kickerView = view.findViewById<TextView>(R.id.m_news_kicker)
        val kickerContainer =
            view.findViewById<View>(R.id.m_news_kicker_container)
        val titleView = view.findViewById<TextView>(R.id.m_news_title)
        val dateView = view.findViewById<TextView>(R.id.m_news_date)
        val dateViewWideNoAccess = view.findViewById<TextView>(R.id.m_news_date_wide_no_access)
        val summaryView =
            view.findViewById<TextView>(R.id.m_news_summary)
        val textContainer =
            view.findViewById<View>(R.id.m_news_text_container)
        val visualBackground = view.findViewById<View>(R.id.m_news_visual_background)
        val statusLabelContainer =
            view.findViewById<View>(R.id.m_news_status_label_container)
        val statusLabel = view.findViewById<TextView>(R.id.m_news_status_label)
        val statusLabelOnly = view.findViewById<TextView>(R.id.m_news_text_status_label)
        val byLine = view.findViewById<TextView>(R.id.m_news_byline)
        val noAccessIndicator =
            view.findViewById<ImageView>(R.id.m_news_no_access_indicator)
        val wideNoAccessIndicator =
            view.findViewById<ImageView>(R.id.m_news_no_access_indicator_wide)
        // An image loader exists only for layouts that have the image view, so text-only cells
        // carry a null loader.
        val newsFeedFrontImageLoader = imageView?.run {
            newsFeedFrontImageLoaderFactory.loader(this)
        }
        val topSpacing = view.findViewById<FrameLayout>(R.id.m_news_top_spacing)

        // The small group item styles are used here only for their status label style, which bind
        // later uses for the inline label spans.
        val cellStyle = when (viewFormat(parentWidthDp)) {
            ViewFormat.COMPACT -> cellStyleFactory.smallGroupItemCompactCellStyle
            ViewFormat.REGULAR -> cellStyleFactory.smallGroupItemRegularCellStyle
            ViewFormat.SUPERWIDE -> cellStyleFactory.smallGroupItemSuperwideCellStyle
        }

        return NewsGridArticleItemViewHolder(
            view,
            imageView,
            kickerView,
            kickerContainer,
            titleView,
            dateView,
            dateViewWideNoAccess,
            summaryView,
            textContainer,
            visualBackground,
            statusLabelContainer,
            statusLabel,
            statusLabelOnly,
            byLine,
            noAccessIndicator,
            wideNoAccessIndicator,
            newsFeedFrontImageLoader,
            topSpacing,
            cellStyle.statusLabelStyle
        )
    }

    /**
     * Maps the int view type back to a ViewType by ordinal; an unknown value, including the -1
     * from getItemViewType, throws IllegalStateException from checkNotNull.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewTypeObj = ViewType.values().firstOrNull { it.ordinal == viewType }
        checkNotNull(viewTypeObj) { "ViewType not supported" }

        return when (viewTypeObj) {
            ViewType.FEED_TITLE_HEADER -> createFeedHeaderViewHolder(parent)
            ViewType.SECTION_HEADER -> createHeaderViewHolder(parent)
            // Small list headers get the layouter's horizontal padding on both sides and no
            // vertical padding.
            ViewType.SMALL_ITEMS_LIST_HEADER -> {
                createSmallItemsListHeaderViewHolder(parent).apply {
                    val padding = layouter.horizontalPadding()
                    this.itemView.setPadding(padding, 0, padding, 0)
                }
            }
            ViewType.BIG_TEXT_ONLY -> createViewHolderFromLayout(
                R.layout.m_list_item_news_big_text_only,
                parent
            )

            // Both top image types share one layout. The full-width variant insets only the text
            // with margins, so the image still spans the cell; the reduced-width variant pads the
            // whole item, image included.
            ViewType.TOP_IMAGE,
            ViewType.TOP_IMAGE_REDUCED_WIDTH -> {
                createViewHolderFromLayout(R.layout.m_list_item_news_big_image_top, parent).apply {
                    val padding = layouter.horizontalPadding()
                    
                    // viewType is the raw int here, so it is compared with the ordinal rather than
                    // with the enum.
                    if (viewType != ViewType.TOP_IMAGE_REDUCED_WIDTH.ordinal) {
                        (textContainer?.layoutParams as PercentRelativeLayout.LayoutParams?)?.let { textContainerLayoutParams ->
                            textContainerLayoutParams.setMargins(padding, textContainerLayoutParams.topMargin, padding, textContainerLayoutParams.bottomMargin)
                            textContainer?.layoutParams = textContainerLayoutParams
                        }
                    } else {
                        // Existing top and bottom padding of the item is kept; only the sides
                        // change.
                        this.itemView.setPadding(padding, this.itemView.paddingTop, padding, this.itemView.paddingBottom)
                    }
                }
            }

            // Overlay cells get the horizontal padding value as bottom padding only, with no side
            // or top padding.
            ViewType.TOP_IMAGE_OVERLAY -> {
                createViewHolderFromLayout(
                    R.layout.m_list_item_news_image_top_overlay, parent
                ).apply {
                    val padding = layouter.horizontalPadding()
                    this.itemView.setPadding(0, 0, 0, padding)
                }
            }

            ViewType.RIGHT_IMAGE_OVERLAY -> {
                createViewHolderFromLayout(
                    R.layout.m_list_item_news_image_right_overlay, parent
                )
            }

            // Small top image cells pad their text container with the layouter's inner padding for
            // small items, keeping the container's own top and bottom padding.
            ViewType.SMALL_TOP_IMAGE -> {
                createViewHolderFromLayout(R.layout.m_list_item_news_image_top, parent).apply {
                    val padding = layouter.getInnerPaddingForSmallItems()
                    textContainer?.setPadding(padding, textContainer.paddingTop, padding, textContainer.paddingBottom)
                }
            }

            ViewType.SMALL_LEFT_RIGHT_IMAGE -> {
                createViewHolderFromLayout(
                    R.layout.m_list_item_news_image_left_right,
                    parent
                )
            }

            ViewType.BIG_RIGHT_HALF_IMAGE -> {
                createViewHolderFromLayout(
                    R.layout.m_list_item_news_big_right_image,
                    parent
                )
            }

            ViewType.SMALL_LIST -> {
                createViewHolderFromLayout(
                    R.layout.m_list_item_news_small_list,
                    parent
                )
            }

            // A row breaker is a bare View with no layout params, used only to occupy a list
            // position.
            ViewType.VISUAL_GROUP_ROW_BREAKER -> {
                EmptyViewHolder(View(context))
            }

            ViewType.FULL_WIDTH_TEXT -> {
                createViewHolderFromLayout(
                    R.layout.m_list_item_news_full_width_text,
                    parent
                ).apply {
                    val padding = layouter.horizontalPadding()
                    this.textContainer?.setPadding(
                        padding,
                        this.textContainer.paddingTop,
                        padding,
                        this.textContainer.paddingBottom
                    )
                }
            }

            // Ads get a full-width container whose height follows the ad view added at bind time.
            ViewType.AD -> {
                BannerAdViewHolder(
                    FrameLayout(
                        context
                    ).apply {
                        layoutParams =
                            ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                    })
            }
        }
    }

    /**
     * Attach and recycle both emit on visibleViewsChanged; the event carries no position.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        visibleViewsChangedPublisher.onNext(Unit)
    }

    /**
     * Releases per-cell resources before the holder is reused: the image loader drops its current
     * request, and an ad container loses the ad view added in bindBannerAdViewHolder.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        visibleViewsChangedPublisher.onNext(Unit)
        when (holder::class) {
            NewsGridArticleItemViewHolder::class -> {
                (holder as NewsGridArticleItemViewHolder).imageLoader?.invalidate()
            }

            BannerAdViewHolder::class -> {
                (holder as BannerAdViewHolder).adContainerView.removeAllViews()
            }
        }
    }

    /**
     * Replaces the content only when the feed differs by equals from the current one, or when
     * there is no current feed. Passing null with no current feed still rebuilds, giving the
     * layouter null items and a null section name.
     */
    fun setContentWithResponse(newsFeed: NewsFeed?) {
        if (this.newsFeed == null || this.newsFeed != newsFeed) {
            this.newsFeed = newsFeed

            // Preload the banner ads of the new feed.
            frontSectionBannerAdViewProvider?.preloadAds(newsFeed?.bannerAds?.toList() ?: emptyList())
            // Ads are preloaded before the list is rebuilt, so the provider has the feed's ads
            // before any AD cell binds.
            this.listItems = layouter.createListItems(newsFeed?.items?.toList(), newsFeed?.section?.name)

            // The whole list is redrawn, since positions and view types may all change with a new
            // feed.
            notifyDataSetChanged()
        }
    }

    /**
     * Applies the cell style to the text views of an article cell. SMALL_LIST cells use their own
     * smaller set of styles and return early; every other type styles each optional view only when
     * its layout contains it.
     */
    private fun configureArticleViewStyle(
        holder: NewsGridArticleItemViewHolder,
        article: NewsArticle,
        cellStyle: NewsListCellStyle,
        viewType: Int
    ) {
        if (viewType == ViewType.SMALL_LIST.ordinal) {
            configureSmallListViewStyle(holder, cellStyle, article)
            return
        }

        val view = holder.itemView

        // A kicker color of 0 means the article sets none, so the style's theme color is used
        // instead.
        val articleKickerColor = if (article.kickerColor() != 0) article.kickerColor() else null
        val kicker = view.findViewById<TextView>(R.id.m_news_kicker)
        applyTextViewStyle(kicker, cellStyle.kickerStyle, articleKickerColor)

        view.findViewById<TextView>(R.id.m_news_text_status_label)?.let { statusLabelOnly ->
            applyTextViewStyle(
                statusLabelOnly,
                cellStyle.statusLabelStyle,
                article.nonTransparentStatusLabelColor(
                    cellStyle.statusLabelStyle.color.colorForCurrentTheme(context)
                )
            )
        }

        // Layouts with a kicker container show the kicker as white text on a bar filled with the
        // kicker color; without a container the kicker text itself carries that color.
        view.findViewById<View>(R.id.m_news_kicker_container)?.let { kickerContainer ->
            kickerContainer.setBackgroundColor(kickerColor(article, cellStyle))
            kicker.setTextColor(Color.WHITE)
        }

        // The overlay label always uses the overlay style, separate from the status-only text view
        // above.
        view.findViewById<TextView>(R.id.m_news_status_label)?.let { statusLabel ->
            applyTextViewStyle(statusLabel, cellStyle.statusLabelOverlayStyle)
        }

        val title = view.findViewById<TextView>(R.id.m_news_title)
        if (viewType == ViewType.FULL_WIDTH_TEXT.ordinal) {
            applyTextViewStyle(title, cellStyle.titleStyle, Color.WHITE)
        } else {
            applyTextViewStyle(title, cellStyle.titleStyle)
        }

        // Overlay cells force a white title after styling, overriding the style color set just
        // above.
        if (viewType == ViewType.TOP_IMAGE_OVERLAY.ordinal || viewType == ViewType.RIGHT_IMAGE_OVERLAY.ordinal) {
            title.setTextColor(Color.WHITE)
        }

        view.findViewById<TextView>(R.id.m_news_byline)?.let { byline ->
            applyTextViewStyle(byline, cellStyle.bylineStyle)
        }

        val date = view.findViewById<TextView>(R.id.m_news_date)
        // Full-width text cells force a white date; the wide no-access date view below uses the
        // plain date style in every cell type.
        if (viewType == ViewType.FULL_WIDTH_TEXT.ordinal) {
            applyTextViewStyle(date, cellStyle.dateStyle, Color.WHITE)
        } else {
            applyTextViewStyle(date, cellStyle.dateStyle)
        }

        view.findViewById<TextView>(R.id.m_news_date_wide_no_access)?.let { dateWideNoAccess ->
            applyTextViewStyle(dateWideNoAccess, cellStyle.dateStyle)
        }

        view.findViewById<TextView>(R.id.m_news_summary)?.let { summary ->
            applyTextViewStyle(summary, cellStyle.summaryStyle)
        }
    }

    /**
     * Small list cells style only the background, title, date and kicker, using the list item
     * variants of the title and date styles.
     */
    private fun configureSmallListViewStyle(
        holder: NewsGridArticleItemViewHolder,
        cellStyle: NewsListCellStyle,
        article: NewsArticle
    ) {
        val view = holder.itemView

        val visualBg = view.findViewById<View>(R.id.m_news_visual_background)
        visualBg.setBackgroundColor(cellStyle.visualBackgroundColor)

        val title = view.findViewById<TextView>(R.id.m_news_title)
        applyTextViewStyle(title, cellStyle.listItemTitleStyle)

        val date = view.findViewById<TextView>(R.id.m_news_date)
        applyTextViewStyle(date, cellStyle.listItemDateStyle)

        val kickerCellStyle = cellStyle.kickerStyle
        val kicker = view.findViewById<TextView>(R.id.m_news_kicker)
        // takeIf maps the "no color" value 0 to null so applyTextViewStyle falls back to the
        // style's theme color.
        val kickerColor = article.kickerColor().takeIf { it != 0 }
        applyTextViewStyle(kicker, kickerCellStyle, kickerColor)
    }

    /**
     * Applies typeface, size, optional line spacing, color and caps from a TextViewStyle. A
     * non-null color argument overrides the style's theme color.
     */
    private fun applyTextViewStyle(
        view: TextView,
        textViewStyle: TextViewStyle,
        @ColorInt color: Int? = null
    ) {
        view.typeface = textViewStyle.typeface
        // The single-float setter of TextView takes scaled pixels, matching the SP size stored in
        // the style.
        view.textSize = textViewStyle.textSizeSP
        // In FONT mode the style's leading is used as extra spacing and the current multiplier is
        // kept; in other modes the view's spacing is left as it was.
        if (textViewStyle.lineHeightMode == LineHeightMode.FONT) {
            view.setLineSpacing(textViewStyle.leading(context), view.lineSpacingMultiplier)
        }
        view.setTextColor(color ?: textViewStyle.color.colorForCurrentTheme(context))
        view.isAllCaps = textViewStyle.uppercase
    }

    /**
     * Full-width cells are in the first row only at position 1. Grid cells use the span count:
     * with 2 spans, positions 1 and 2 give 0.0 and 0.5, which are below 1, so both are in the
     * first row, while position 3 gives 1.0 and is not.
     */
    private fun isFirstRow(position: Int, viewType: ViewType): Boolean {
        return if (isFullWidthCellViewType(viewType)) {
            position == 1 // Position 0 is the section header.
        } else {
            (position - 1).toFloat() / layouter.getSpanCount() < 1.0f
        }
    }

    /**
     * Sets the height of the spacer above the cell. A style that asks for custom first-row padding
     * uses its firstRowPaddingTop, converted from dp; otherwise the height depends on the layout
     * style and whether this is the first row. A layout without the spacer is skipped.
     */
    private fun setTopMargin(
        holder: NewsGridArticleItemViewHolder,
        cellStyle: NewsListCellStyle,
        styleType: NewsListCellLayoutStyle,
        viewType: ViewType,
        position: Int
    ) {
        val firstRow = isFirstRow(position, viewType)
        if (firstRow && cellStyle.needsToUseCustomTopPaddingOnFirstRow) {
            // The params are modified and assigned back so the view picks up the new height.
            holder.topSpacing?.layoutParams = holder.topSpacing?.layoutParams?.apply {
                height = Helpers.convertDpToPixels(
                    context, cellStyle.firstRowPaddingTop.toFloat()
                ).toInt()
            }
        } else {
            holder.topSpacing?.layoutParams = holder.topSpacing?.layoutParams?.apply {
                val kickerContainerVerticalMargin = context.resources.getDimensionPixelSize(
                    R.dimen.m_list_news_vertical_spacing
                )

                // SMALL cells get the vertical spacing dimension only in the first row and 0
                // afterwards, SMALL_GROUP_ITEM cells always 0, and all other styles the default
                // cell top spacing.
                height = when {
                    styleType == NewsListCellLayoutStyle.SMALL && firstRow -> kickerContainerVerticalMargin
                    styleType == NewsListCellLayoutStyle.SMALL || styleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM -> 0
                    else -> context.resources.getDimensionPixelSize(R.dimen.m_news_default_cell_top_spacing)
                }
            }
        }
    }

    /**
     * Boundaries are inclusive: 500 dp is compact, 500.1 to 900 dp regular, above 900 superwide.
     * For example 1080 px at density 2.625 is about 411 dp and compact.
     */
    private fun viewFormat(widthDp: Float): ViewFormat {
        return when {
            widthDp <= 500.0f -> ViewFormat.COMPACT
            widthDp <= 900.0f -> ViewFormat.REGULAR
            else -> ViewFormat.SUPERWIDE
        }
    }

    /**
     * Converts the parent's measured width to dp and delegates; a null parent counts as 0 dp.
     */
    private fun cellStyle(
        parent: View?,
        article: NewsArticle,
        hasImage: Boolean
    ): NewsListCellStyle {
        return cellStyle(
            Helpers.convertPixelsToDp(context, parent?.measuredWidth?.toFloat() ?: 0.0f),
            article,
            hasImage
        )
    }

    /**
     * Branch order decides the style. BIG is checked first and split by image presence, then
     * FEATURED, SMALL_GROUP_ITEM, FULL_WIDTH_TEXT, then SMALL cells with a left or right image.
     * Anything left falls to the small styles, where only compact SMALL cells without an image get
     * their own no-image style.
     */
    private fun cellStyle(
        parentWidthDp: Float,
        article: NewsArticle,
        hasImage: Boolean
    ): NewsListCellStyle {
        val viewFormat = viewFormat(parentWidthDp)
        val listLayoutStyleType = article.listLayoutStyleType
        val imagePosition = article.imagePositionType
        // A SMALL article with a top image or no image position is not left/right and falls to the
        // generic small styles further down.
        val isSmallLeftRightImage = (listLayoutStyleType == NewsListCellLayoutStyle.SMALL &&
            (imagePosition == NewsArticle.ImagePosition.LEFT ||
                imagePosition == NewsArticle.ImagePosition.RIGHT))

        val isBigCellLayout = listLayoutStyleType == NewsListCellLayoutStyle.BIG

        return when {
            viewFormat == ViewFormat.COMPACT && isBigCellLayout && hasImage -> cellStyleFactory.bigCompactImageCellStyle
            viewFormat == ViewFormat.COMPACT && isBigCellLayout && !hasImage -> cellStyleFactory.bigCompactNoImageCellStyle
            viewFormat == ViewFormat.REGULAR && isBigCellLayout && hasImage -> cellStyleFactory.bigRegularImageCellStyle
            viewFormat == ViewFormat.REGULAR && isBigCellLayout && !hasImage -> cellStyleFactory.bigRegularNoImageCellStyle
            viewFormat == ViewFormat.SUPERWIDE && isBigCellLayout && hasImage -> cellStyleFactory.bigSuperwideImageCellStyle
            viewFormat == ViewFormat.SUPERWIDE && isBigCellLayout && !hasImage -> cellStyleFactory.bigSuperwideNoImageCellStyle

            viewFormat == ViewFormat.COMPACT && listLayoutStyleType == NewsListCellLayoutStyle.FEATURED -> cellStyleFactory.featuredCompactCellStyle
            viewFormat == ViewFormat.REGULAR && listLayoutStyleType == NewsListCellLayoutStyle.FEATURED -> cellStyleFactory.featuredRegularCellStyle
            viewFormat == ViewFormat.SUPERWIDE && listLayoutStyleType == NewsListCellLayoutStyle.FEATURED -> cellStyleFactory.featuredSuperwideCellStyle

            viewFormat == ViewFormat.COMPACT && listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM -> cellStyleFactory.smallGroupItemCompactCellStyle
            viewFormat == ViewFormat.REGULAR && listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM -> cellStyleFactory.smallGroupItemRegularCellStyle
            viewFormat == ViewFormat.SUPERWIDE && listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM -> cellStyleFactory.smallGroupItemSuperwideCellStyle

            viewFormat == ViewFormat.COMPACT && listLayoutStyleType == NewsListCellLayoutStyle.FULL_WIDTH_TEXT -> cellStyleFactory.fullWidthTextItemCompactCellStyle
            viewFormat == ViewFormat.REGULAR && listLayoutStyleType == NewsListCellLayoutStyle.FULL_WIDTH_TEXT -> cellStyleFactory.fullWidthTextItemRegularCellStyle
            viewFormat == ViewFormat.SUPERWIDE && listLayoutStyleType == NewsListCellLayoutStyle.FULL_WIDTH_TEXT -> cellStyleFactory.fullWidthTextItemSuperwideCellStyle

            viewFormat == ViewFormat.COMPACT && isSmallLeftRightImage -> cellStyleFactory.smallLeftRightItemCompactStyle
            viewFormat == ViewFormat.REGULAR && isSmallLeftRightImage -> cellStyleFactory.smallLeftRightItemRegularStyle
            viewFormat == ViewFormat.SUPERWIDE && isSmallLeftRightImage -> cellStyleFactory.smallLeftRightItemSuperwideStyle

            // The three format branches below already cover every ViewFormat, so the final else is
            // only there because a subject-less when needs one.
            viewFormat == ViewFormat.COMPACT && listLayoutStyleType == NewsListCellLayoutStyle.SMALL && !hasImage -> cellStyleFactory.smallCompactNoImageCellStyle
            viewFormat == ViewFormat.COMPACT -> cellStyleFactory.smallCompactCellStyle
            viewFormat == ViewFormat.REGULAR -> cellStyleFactory.smallRegularCellStyle
            viewFormat == ViewFormat.SUPERWIDE -> cellStyleFactory.smallSuperwideCellStyle

            else -> cellStyleFactory.smallCompactCellStyle
        }
    }

    /**
     * True only when kicker, title and summary are null or empty and there is no date; the bind
     * then hides the whole text container.
     */
    private fun onlyImageHeadline(article: NewsArticle) =
        (article.kicker.isNullOrEmpty() && article.title.isNullOrEmpty() && article.headlineSummary.isNullOrEmpty() && article.date == null)

    /**
     * Same 0-means-unset rule as elsewhere: the article's kicker color if set, else the kicker
     * style's theme color.
     */
    private fun kickerColor(article: NewsArticle, cellStyle: NewsListCellStyle) =
        if (article.kickerColor() != 0) article.kickerColor() else cellStyle.kickerStyle.color.colorForCurrentTheme(
            context
        )

    /**
     * Holds the views of one article cell. Nullable fields are views that only some layouts
     * contain; statusLabelBackground is the status label container view. statusLabelStyle is fixed
     * at creation from the parent width.
     */
    class NewsGridArticleItemViewHolder(
        itemView: View,
        val imageView: ImageView?,
        val kickerView: TextView,
        val kickerContainer: View?,
        val titleView: TextView,
        val dateView: TextView,
        val dateViewWideNoAccess: TextView?,
        val summaryView: TextView?,
        val textContainer: View?,
        val visualBackground: View?,
        val statusLabelBackground: View?,
        val statusLabelView: TextView?,
        val statusLabelOnlyTextView: TextView?,
        val bylineTextView: TextView?,
        val noAccessIndicatorImageView: ImageView?,
        val noAccessIndicatorWideImageView: ImageView?,
        val imageLoader: NewsFeedFrontImageLoader?,
        val topSpacing: FrameLayout?,
        val statusLabelStyle: TextViewStyle,
    ) : RecyclerView.ViewHolder(itemView)

    /**
     * Shared by the feed title, section and small list headers; sectionTitle receives the header's
     * String payload.
     */
    class NewsGridHeaderItemViewHolder(itemView: View, val sectionTitle: TextView) :
        RecyclerView.ViewHolder(itemView)

    /**
     * Used for row breakers, which have nothing to bind.
     */
    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The container itself is the item view; bind adds the ad view into it and recycle removes it.
     */
    class BannerAdViewHolder(val adContainerView: FrameLayout) :
        RecyclerView.ViewHolder(adContainerView)

    /**
     * Each constant's ordinal is the int view type passed between getItemViewType and
     * onCreateViewHolder, so both sides stay consistent only as long as they both use ordinal.
     */
    enum class ViewType {
        FEED_TITLE_HEADER,
        SECTION_HEADER,
        BIG_TEXT_ONLY,
        TOP_IMAGE,
        TOP_IMAGE_REDUCED_WIDTH,
        TOP_IMAGE_OVERLAY,
        SMALL_TOP_IMAGE,
        SMALL_LEFT_RIGHT_IMAGE,
        SMALL_LIST,
        BIG_RIGHT_HALF_IMAGE,
        RIGHT_IMAGE_OVERLAY,
        SMALL_ITEMS_LIST_HEADER,
        VISUAL_GROUP_ROW_BREAKER,
        FULL_WIDTH_TEXT,
        AD,
    }

    /**
     * SMALL_LIST_ITEMS_HEADER maps to the ViewType SMALL_ITEMS_LIST_HEADER; ARTICLE is the only
     * kind whose cell type depends on the layouter.
     */
    enum class ListItemType {
        FEED_TITLE_HEADER,
        SECTION_HEADER,
        SMALL_LIST_ITEMS_HEADER,
        ARTICLE,
        VISUAL_GROUP_ROW_BREAKER,
        AD
    }

    /**
     * The payload type depends on the kind: a NewsArticle for ARTICLE, a String for the three
     * headers, and an ad for AD, read with a safe cast so a wrong payload shows an empty
     * container.
     */
    class NewsListItem(val type: ListItemType, val item: Any)


    /**
     * Width classes chosen by viewFormat: at most 500 dp, at most 900 dp, and wider.
     */
    enum class ViewFormat {
        COMPACT, REGULAR, SUPERWIDE
    }

    companion object {
        /**
         * Width-to-height ratio above which a paywall indicator drawable uses the wide view.
         */
        const val WIDE_IMAGE_ASPECT_RATIO_THRESHOLD = 1.2f
    }
}
