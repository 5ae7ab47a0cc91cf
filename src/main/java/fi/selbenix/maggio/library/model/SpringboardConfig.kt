/*
 * Holds springboard settings that Gson reads from JSON; it is Serializable so it can be passed
 * around whole. The raw grouping and issue-title strings stay private and are read only through
 * getters that map them to enums.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SpringboardConfig(
    @SerializedName("product_tags") val productTags: List<String>,
    @SerializedName("issue_title") private val _issueTitle: String?,
    @SerializedName("columns_large_portrait") val columnsLargePortrait: Int?,
    @SerializedName("columns_large_landscape") val columnsLargeLandscape: Int?,
    @SerializedName("columns_compact_portrait") val columnsCompactPortrait: Int?,
    @SerializedName("grouping") private val _grouping: String?
) : Serializable {

    enum class IssueTitle {
        PRODUCT,
        TITLE,
        NONE
    }

    enum class Grouping {
        ACCESS,
        NONE
    }

    fun getGrouping(): Grouping {
        // Only the exact lowercase "access" gives ACCESS; null or any other string gives NONE.
        return if (_grouping == "access") Grouping.ACCESS else Grouping.NONE
    }

    fun getIssueTitle(): IssueTitle {
        // Matching is case-sensitive, so "Product" or null falls through to NONE.
        return when (_issueTitle) {
            "product" -> IssueTitle.PRODUCT
            "title" -> IssueTitle.TITLE
            else -> IssueTitle.NONE
        }
    }
}
