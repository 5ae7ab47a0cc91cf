/*
 * Gson-mapped tab group from app config. It holds tab identifiers and optional assets, and its
 * kind is derived from which fields are present.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class TabGroupConfig(
    @SerializedName("name")
    val name: String,

    @SerializedName("icon")
    val icon: String,

    @SerializedName("tabs")
    val tabs: ArrayList<String>?,

    @SerializedName("search_base_url")
    val searchBaseUrl: String?,

    @SerializedName("feed_selection_no_feeds_html_asset")
    val feedSelectionNoFeedsHTMLAsset: String?,

    @SerializedName("feed_selection_editor_html_asset")
    val feedSelectionEditorHTMLAsset: String?,

    @SerializedName("feed_merge_function_asset")
    val feedMergeFunctionAsset: String?,

    @SerializedName("feed_merge_function_feed_identifier")
    val feedMergeFunctionFeedIdentifier: String?,

    @SerializedName("search_feed_identifier")
    val searchFeedId: String?,

    @SerializedName("type")
    private val _type: String?,

    @SerializedName("books_tabs")
    val booksTabs: List<String>?
) {
    enum class Type {
        GROUP,
        EDITABLE_FEED,
        SEARCH,
        BOOKS
    }

    /**
     * Checked in order, so the first match wins. An editor asset gives EDITABLE_FEED even when a
     * search URL or type "books" is also set. Type "books" gives BOOKS only when neither of those
     * is present.
     */
    val type: Type
        get() = when {
            feedSelectionEditorHTMLAsset !== null -> Type.EDITABLE_FEED
            searchBaseUrl !== null -> Type.SEARCH
            _type == "books" -> Type.BOOKS
            else -> Type.GROUP
        }

    /**
     * False when tabs is null.
     */
    fun hasTabId(tabId: String): Boolean = tabs?.contains(tabId) == true

}
