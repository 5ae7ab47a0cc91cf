/*
 * Picks the layout an item gets by testing each candidate's conditional against the item. layout
 * builds one evaluation context from the namespace, then tries that item kind's candidates in list
 * order and returns the first match, or NotFound. Articles first go through the optional ignore
 * conditional, which can end the search with Ignore. Each conditional overload puts the item info
 * and screenLayouter ('root') in a map under 'self' and layers it over the shared context.
 * Evaluation errors are logged and count as false.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ItemLayout
import fi.selbenix.common.appconfig.n3k.LayoutSpecification

class LayoutSelector(
    private val layoutSpec: LayoutSpecification,
    private val log: StylingLog,
    private val makeContext: (namespace: EvaluationNamespace) -> EvaluationContext,
    private val screenLayouter: ScreenLayouter,
) {
    fun layout(
        itemInfo: ItemInfo,
        namespace: EvaluationNamespace,
    ): SelectedLayout {
        // Created once per call, so every conditional tested for this item shares the same base
        // context.
        val context = this.makeContext(namespace)

        when (itemInfo) {
            is ItemInfo.Article -> {
                // Checked before any layout: a true result returns Ignore even if an article
                // layout would match, while a null value or an evaluation error means the article
                // is not ignored.
                val ignoreConditional = layoutSpec.ignoreArticles
                if (ignoreConditional != null && conditional(ignoreConditional, itemInfo.info, context)) {
                    return SelectedLayout.Ignore
                }
                // List order is priority: if the first and second layouts both match, the first is
                // returned and later conditionals are not evaluated.
                val selectedLayout =
                    layoutSpec.articleLayouts.firstOrNull { conditional(it.conditional, itemInfo.info, context) }
                return if (selectedLayout != null) {
                    SelectedLayout.Layout(selectedLayout)
                } else {
                    SelectedLayout.NotFound
                }
            }
            is ItemInfo.Title -> {
                val selectedLayout =
                    layoutSpec.titleLayouts.firstOrNull { conditional(it.conditional, itemInfo.info, context) }
                return if (selectedLayout != null) {
                    SelectedLayout.Layout(selectedLayout)
                } else {
                    SelectedLayout.NotFound
                }
            }
            is ItemInfo.BannerAd -> {
                val selectedLayout =
                    layoutSpec.bannerLayouts.firstOrNull { conditional(it.conditional, itemInfo.info, context) }
                return if (selectedLayout != null) {
                    SelectedLayout.Layout(selectedLayout)
                } else {
                    SelectedLayout.NotFound
                }
            }
        }
    }

    /// Evaluate the layout conditional with helper namespace 'TitleInfo' available.
    private fun conditional(
        node: ExpressionTreeNode,
        info: TitleInfo,
        context: EvaluationContext,
    ): Boolean {
        val id = info
        val titleInfo = mapOf(
            "titleInfo" to id,
            "root" to screenLayouter,
        )
        val self = mapOf("self" to titleInfo)
        val context = context.withOverlayNamespace(MapNamespace(self))
        // Any exception from evaluation is logged and treated as false, so firstOrNull moves on to
        // the next candidate instead of failing the whole layout call.
        return try {
            evaluateConditional(node, context)
        } catch (e: Exception) {
            log.warn("Error evaluating layout conditional for title", e, mapOf("conditional" to node))
            false
        }
    }


    /// Evaluate the layout conditional with helper namespace 'TitleInfo' available.
    private fun conditional(
        node: ExpressionTreeNode,
        info: BannerAdInfo,
        context: EvaluationContext,
    ): Boolean {
        // Banner info is exposed under the key 'titleInfo', the same key the title overload uses.
        val id = info
        val titleInfo = mapOf(
            "titleInfo" to id,
            "root" to screenLayouter,
        )
        val self = mapOf("self" to titleInfo)
        val context = context.withOverlayNamespace(MapNamespace(self))
        return try {
            evaluateConditional(node, context)
        } catch (e: Exception) {
            log.warn("Error evaluating layout conditional for title", e, mapOf("conditional" to node))
            false
        }
    }

    /// Evaluate the layout conditional with helper namespace 'ArticleInfo' available.
    private fun conditional(
        node: ExpressionTreeNode,
        info: ArticleInfo,
        context: EvaluationContext,
    ): Boolean {
        // Unlike the other overloads, the article is also exposed on its own, wrapped, under
        // 'article' beside the full info.
        val article = EvaluationNamespaceArticleWrapper(info.article)
        val articleInfo = mapOf(
            "article" to article,
            "articleInfo" to info,
            "root" to screenLayouter,
        )
        val self = mapOf("self" to articleInfo)
        val context = context.withOverlayNamespace(MapNamespace(self))
        return try {
            evaluateConditional(node, context)
        } catch (e: Exception) {
            log.warn("Error evaluating layout conditional for article", e, mapOf("conditional" to node))
            false
        }
    }
}
