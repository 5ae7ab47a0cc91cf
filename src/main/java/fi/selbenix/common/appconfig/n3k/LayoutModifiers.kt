/*
 * Describes layout adjustments read from configuration: groups forced to uniform height,
 * placeholder images removed by id, and small-group reordering in which each rule pairs an
 * expression-tree condition with a reordering mode.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

data class LayoutModifiers(
    val forceUniformHeight: List<UniformHeightGroup> = listOf(),
    val forceUniformHeightInCarousel: Boolean = false,
    val removeAdjacentPlaceholderImages: AdjacentPlaceholderImageRemoval?,
    val reorderSmallGroupItems: SmallGroupItemReordering?,
) {
    data class UniformHeightGroup(
        val listLayoutStyle: String,
        val requireCollection: Boolean,
    )

    data class AdjacentPlaceholderImageRemoval(
        val id: List<String>,
    )

    data class SmallGroupItemReordering(
        val rules: List<ConditionalRule>,
    ) {
        /**
         * Pairs a condition, given as an ExpressionTreeNode tree, with the reordering Rule that it
         * selects.
         */
        data class ConditionalRule(
            val condition: ExpressionTreeNode,
            val rule: Rule,
        )

        enum class Rule {
            /**
             * Gson maps the JSON string flowTwoColumns to this constant rather than to its Kotlin
             * name.
             */
            @SerializedName("flowTwoColumns")
            FLOW_TWO_COLUMNS
        }
    }
}
