package fi.selbenix.common.ui.tabbar

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/**
 * An [ITab] represents the information associated with a tab.
 */
interface ITab {
    /**
     * The id of this tab.
     */
    val id: Int

    /**
     * The localized info for this tab.
     */
    val localInfo: LocalInfo

    /**
     * The identification info for this tab.
     */
    val identifierInfo: IdentifierInfo?

    /**
     * The fragment associated with this tab.
     */
    fun fragment(): Fragment

    /**
     * Holds resolved resources ready for display.
     */
    data class LocalInfo(val title: String, val icon: Drawable)
    /**
     * Holds resource ids; the annotations let lint check that the ids are a string and a drawable.
     */
    data class IdentifierInfo(@StringRes val titleId: Int, @DrawableRes val iconId: Int)
}
