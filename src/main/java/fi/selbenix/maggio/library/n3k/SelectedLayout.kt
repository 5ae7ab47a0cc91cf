/*
 * Names the three possible outcomes of picking a layout: a chosen ItemLayout, Ignore, or NotFound.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ItemLayout

sealed class SelectedLayout {

    data class Layout(val itemLayout: ItemLayout) : SelectedLayout()
    object Ignore : SelectedLayout()
    object NotFound : SelectedLayout()
}
