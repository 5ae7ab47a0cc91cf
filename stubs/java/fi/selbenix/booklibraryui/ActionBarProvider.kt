/*
 * Stand-in for fi.selbenix.booklibraryui.ActionBarProvider, from the maker's book library UI, a
 * library not in this tree: the app's side of the book library's action bar (called members only).
 */
package fi.selbenix.booklibraryui

import android.view.ViewGroup
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.rxjava.Single

interface ActionBarProvider {
    sealed class ButtonClick {
        object Back : ButtonClick()
        object BookActions : ButtonClick()
    }

    class ExtraContents(val miniplayer: BooklibraryuiMiniplayerBinding)

    fun actionBar(
        itemId: Int?,
        title: String?,
        actionBarContainerView: ViewGroup,
        actionBarView: ViewGroup,
    ): Single<ExtraContents>?

    fun onDestroyView()
}
