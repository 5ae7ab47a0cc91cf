package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * Leaf values of an expression tree: a plain number, a string, a reference, or a number paired
 * with a size unit.
 */
sealed class ExpressionTreeAtom {
    data class Number(val number: Double) : ExpressionTreeAtom()
    /**
     * Inside this class the nested String type shadows Kotlin's own String, so this field names
     * kotlin.String explicitly.
     */
    data class String(val string: kotlin.String) : ExpressionTreeAtom()
    /**
     * SerializedName maps the short JSON keys ref, n and u onto these fields.
     */
    data class Reference(@SerializedName("ref") val reference: ExpressionTreeReference) : ExpressionTreeAtom()
    data class NumberAndUnit(
        @SerializedName("n") val number: Double,
        @SerializedName("u") val unit: SizeUnit,
    ) : ExpressionTreeAtom()

    val asString: String?
        get() = this as? String

    val asNumber: Number?
        get() = this as? Number

    val asReference: Reference?
        get() = this as? Reference

    val asNumberAndUnit: NumberAndUnit?
        get() = this as? NumberAndUnit
}
