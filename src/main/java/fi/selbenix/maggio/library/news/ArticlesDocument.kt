/*
 * Gson model whose articles arrive as a nullable list of raw key-value maps.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

internal data class ArticlesDocument(
    /**
     * Articles in the document.
     */
    @SerializedName("articles") val articles: List<MutableMap<String, Any>>?
)
