/*
 * Column limits used in EditorialPicksGroupView's grid size calculation.
 */
@file:JvmName("EditorialPicksGroupViewKt")

package fi.selbenix.maggio.library.ui.view

const val MIN_NUM_COLUMNS: Int = 2
const val MAX_ITEM_WIDTH_DP: Float = 320f
