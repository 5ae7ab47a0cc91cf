/*
 * Gson root for a page's crossword JSON: the "crosswords" list.
 */
package fi.selbenix.maggio.reader.crosswords

import com.google.gson.annotations.SerializedName

class CrosswordsPageModel(
    @SerializedName("crosswords") val crosswords: ArrayList<CrosswordsModel>,
)
