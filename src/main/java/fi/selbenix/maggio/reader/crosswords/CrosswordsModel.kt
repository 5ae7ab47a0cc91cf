/*
 * Holds one crossword's bounds, coordinate space label and cells, and gathers the cell ids of a
 * word by walking the cells' neighbour links.
 */
package fi.selbenix.maggio.reader.crosswords

import android.graphics.RectF

import com.google.gson.annotations.SerializedName

class CrosswordsModel(
    @SerializedName("id") val id: String,
    @SerializedName("bounds") val bounds: ArrayList<Float>,
    @SerializedName("coordinate_space") val coordinateSpace: String,
    @SerializedName("boxes") val boxes: ArrayList<CrosswordsBoxModel>,
) {
    
    fun rect(): RectF {
        return RectF(bounds[0], bounds[1], bounds[2], bounds[3])
    }

    /**
     * The result starts with the given cell, then lists the cells after it, then the cells before
     * it nearest first. For a word A B C D started at C, it gives [C, D, B, A], which is not
     * reading order. A boxIdx out of range throws.
     */
    fun wordForBox(boxIdx: Int, orientation: CrosswordsOrientation): ArrayList<String> {
        val idArray = ArrayList<String>()
        val box = boxes[boxIdx]

        idArray.add(box.id)
        var nextBoxIdx = box.nextNeighbor(orientation)
        while(nextBoxIdx != null){
            val nextBox = boxes[nextBoxIdx]
            idArray.add(nextBox.id)
            nextBoxIdx = nextBox.nextNeighbor(orientation)
        }

        var prevBoxIdx = box.prevNeighbor(orientation)
        while(prevBoxIdx != null){
            val prevBox = boxes[prevBoxIdx]
            idArray.add(prevBox.id)
            prevBoxIdx = prevBox.prevNeighbor(orientation)
        }

        return idArray
    }
}
